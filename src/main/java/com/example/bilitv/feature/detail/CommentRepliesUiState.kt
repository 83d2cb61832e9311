/*
 * Immutable state for a list of replies under one root comment, rebuilt through copy on each
 * change.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.VideoComment

/**
 * With the defaults the screen is empty and idle, and totalCount, availability and error stay null
 * until set.
 */
data class CommentRepliesUiState(
    val aid: Long = 0L,
    val rootId: Long = 0L,
    val root: VideoComment? = null,
    val items: List<VideoComment> = emptyList(),
    val totalCount: Long? = null,
    val availability: CommentAvailability? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val manualLoadMoreRequired: Boolean = false,
    val contentRevision: Long = 0L,
    val error: String? = null
)
