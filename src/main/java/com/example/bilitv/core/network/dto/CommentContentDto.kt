/*
 * Holds a comment's message text, which is null when the JSON omits it.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentContentDto(
    val message: String? = null,
)
