/*
 * Holds the immutable state of a video's comment list: the active sort, nullable pending and
 * failed sorts, the loaded comments, counts, availability, and loading and paging flags.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.CommentSort
import com.example.bilitv.core.model.VideoComment

/**
 * With all defaults, the state is an empty, idle list under HOT sort, with aid 0, no total, no
 * error and no further pages.
 */
data class VideoCommentsUiState(
    val aid: Long = 0L,
    val sort: CommentSort = CommentSort.HOT,
    val pendingSort: CommentSort? = null,
    val failedSort: CommentSort? = null,
    val items: List<VideoComment> = emptyList(),
    val totalCount: Long? = null,
    val availability: CommentAvailability? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val manualLoadMoreRequired: Boolean = false,
    val contentRevision: Long = 0L,
    val error: String? = null,
)
