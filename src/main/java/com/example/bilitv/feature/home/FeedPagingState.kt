/*
 * Feed paging cursor and append status; defaults mean nothing loaded, more available.
 */
package com.example.bilitv.feature.home

data class FeedPagingState(
    val nextKey: String? = null,
    val hasMore: Boolean = true,
    val loadingMore: Boolean = false,
    val appendError: String? = null,
)
