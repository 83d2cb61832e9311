/*
 * Holds one page of comments with a cursor and optional total, every field defaulted.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing.
 */
@Serializable
data class CommentPage(
    val items: List<VideoComment> = emptyList(),
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
    val totalCount: Long? = null,
    val availability: CommentAvailability = CommentAvailability.AVAILABLE
)
