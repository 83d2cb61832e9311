/*
 * One numbered page of video cards, with a more flag and an optional Long total.
 */
package com.example.bilitv.core.model

data class PagedPgcVideos(
    val items: List<VideoCard>,
    val page: Int,
    val hasMore: Boolean,
    val totalCount: Long? = null,
)
