/*
 * Serializable group of three optional CommentDto entries; any entry missing from the input stays
 * null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentTopDto(
    val upper: CommentDto? = null,
    val admin: CommentDto? = null,
    val vote: CommentDto? = null,
)
