/*
 * Search response envelope; message and data take defaults when absent from JSON.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val code: Int,
    val message: String = "",
    val data: SearchData? = null
)
