/*
 * Serializable page record; any field missing from input decodes as zero or empty.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiVideoPage(
    val cid: Long = 0L,
    val page: Int = 0,
    val part: String = "",
    val duration: Long = 0L,
)
