/*
 * Holds one video's metadata, pages, tags and optional collection as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * The last three properties have defaults, so decoded input that lacks them yields 0 or null
 * instead of failing.
 */
@Serializable
data class VideoDetail(
    val bvid: String,
    val aid: Long,
    val title: String,
    val description: String,
    val ownerName: String,
    val ownerAvatar: String,
    val viewCount: Long,
    val danmakuCount: Long,
    val duration: Long,
    val coverUrl: String,
    val pages: List<VideoPage>,
    val tags: List<String>,
    val publishedAtEpochSeconds: Long = 0L,
    val ownerMid: Long = 0L,
    val collection: VideoCollection? = null
)
