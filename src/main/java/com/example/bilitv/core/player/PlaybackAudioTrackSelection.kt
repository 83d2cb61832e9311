/*
 * Chosen DASH audio track with display summary and optional reason; defaults describe no track
 * chosen yet.
 */
package com.example.bilitv.core.player

import com.example.bilitv.core.model.DashTrack

data class PlaybackAudioTrackSelection(
    val track: DashTrack? = null,
    val summary: String = "尚未选择音轨",
    val fallbackReason: String? = null
)
