/*
 * Holds one video comment as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Only id and aid have no defaults, so decoding requires them, while other missing fields take
 * their defaults.
 */
@Serializable
data class VideoComment(
    val id: Long,
    val aid: Long,
    val rootId: Long = 0,
    val parentId: Long = 0,
    val authorMid: Long? = null,
    val authorName: String = "",
    val authorFaceUrl: String = "",
    val message: String = "",
    val publishedAtEpochSeconds: Long? = null,
    val likeCount: Long? = null,
    val replyCount: Long? = null,
    val isPinned: Boolean = false,
    val type: Int = 1,
)
