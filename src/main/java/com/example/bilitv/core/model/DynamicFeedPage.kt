/*
 * Holds one page of video cards, a more-pages flag, an optional next offset and three counts.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode input that omits any field.
 */
@Serializable
data class DynamicFeedPage(
    val items: List<VideoCard> = emptyList(),
    val hasMore: Boolean = false,
    val nextOffset: String? = null,
    val rawItemCount: Int = 0,
    val ignoredNonVideoCount: Int = 0,
    val unmappedVideoCount: Int = 0
)
