package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/** Paged result for video-card listings. */
@Serializable
data class PagedVideoCards(
    val items: List<VideoCard> = emptyList(),
    val hasMore: Boolean = false,
    val nextOffset: String? = null
)
