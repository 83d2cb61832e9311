/*
 * Models a replies payload whose root, replies and page fields become null when omitted.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentRepliesData(
    val root: CommentDto? = null,
    val replies: List<CommentDto>? = null,
    val page: CommentReplyPageDto? = null,
)
