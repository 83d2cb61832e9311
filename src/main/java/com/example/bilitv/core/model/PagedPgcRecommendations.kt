/*
 * Pages recommended video cards by an optional cursor rather than a page number.
 */
package com.example.bilitv.core.model

data class PagedPgcRecommendations(
    val items: List<VideoCard>,
    val hasMore: Boolean,
    val nextCursor: Long? = null,
)
