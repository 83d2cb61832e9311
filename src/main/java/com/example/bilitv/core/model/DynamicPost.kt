/*
 * Immutable record of one post: its author, text, and like and comment totals.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin generates this class's serializer.
 */
@Serializable
data class DynamicPost(
    val id: String,
    val authorName: String,
    val authorAvatar: String,
    val content: String,
    val likeCount: Long,
    val commentCount: Long
)
