/*
 * Serializable page data; missing fields decode as zero, and count as null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpaceArcPage(
    val pn: Int = 0,
    val ps: Int = 0,
    val count: Long? = null,
)
