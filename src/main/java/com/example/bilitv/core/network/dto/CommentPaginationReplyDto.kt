/*
 * Holds the optional next_offset cursor from comment pagination JSON, null when absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentPaginationReplyDto(
    @SerialName("next_offset") val nextOffset: String? = null,
)
