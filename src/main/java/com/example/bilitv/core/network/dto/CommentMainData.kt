/*
 * Holds the decoded comment-list payload for kotlinx.serialization, with every field defaulting to
 * null so that absent keys still decode.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing lists stay null rather than empty, so callers must handle both cases.
 */
@Serializable
data class CommentMainData(
    val cursor: CommentCursorDto? = null,
    val replies: List<CommentDto>? = null,
    @SerialName("top_replies") val topReplies: List<CommentDto>? = null,
    val top: CommentTopDto? = null,
)
