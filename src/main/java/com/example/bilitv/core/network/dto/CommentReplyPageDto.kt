/*
 * Serializable holder for three optional numbers; any field missing from the input stays null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentReplyPageDto(
    val num: Int? = null,
    val size: Int? = null,
    val count: Long? = null,
)
