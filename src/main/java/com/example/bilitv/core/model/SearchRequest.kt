/*
 * Serializable search query; every field except keyword has a default.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchRequest(
    val keyword: String,
    val searchType: String = "video",
    val page: Int = 1,
    val order: String = "",
)
