/*
 * Serializable record of one video card's display and identity fields; seasonId, aid, epId and
 * publishedAtEpochSeconds fall back to defaults when omitted.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoCard(
    val bvid: String,
    val title: String,
    val coverUrl: String,
    val duration: Long,
    val viewCount: Long,
    val ownerName: String,
    val seasonId: Long? = null,
    val aid: Long = 0L,
    val epId: Long? = null,
    val publishedAtEpochSeconds: Long = 0L
)
