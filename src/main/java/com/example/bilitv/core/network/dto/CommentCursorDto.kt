/*
 * Models a JSON paging cursor, with SerialName mapping the snake_case keys to Kotlin properties.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a JSON object missing any of these keys still decodes.
 */
@Serializable
data class CommentCursorDto(
    @SerialName("all_count") val allCount: Long? = null,
    @SerialName("is_end") val isEnd: Boolean? = null,
    @SerialName("pagination_reply") val paginationReply: CommentPaginationReplyDto? = null,
    val next: Long? = null,
    val mode: Int? = null
)
