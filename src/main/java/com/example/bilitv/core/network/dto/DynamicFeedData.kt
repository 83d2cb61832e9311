/*
 * One dynamic feed page: items, offset and has_more flag, each defaulting when missing from JSON.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DynamicFeedData(
    val items: List<DynamicItemDto> = emptyList(),
    val offset: String? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
)
