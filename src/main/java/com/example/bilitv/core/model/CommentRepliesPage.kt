/*
 * Carries one page of comment replies, with the root comment and paging state.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as an empty, available first page.
 */
@Serializable
data class CommentRepliesPage(
    val items: List<VideoComment> = emptyList(),
    val root: VideoComment? = null,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val totalCount: Long? = null,
    val availability: CommentAvailability = CommentAvailability.AVAILABLE
)
