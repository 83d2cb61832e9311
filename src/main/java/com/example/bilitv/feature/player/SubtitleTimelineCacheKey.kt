/*
 * Identifies a cached timeline by video bvid, cid and the whole track.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.SubtitleTrack

internal data class SubtitleTimelineCacheKey(
    val bvid: String,
    val cid: Long,
    val track: SubtitleTrack
)
