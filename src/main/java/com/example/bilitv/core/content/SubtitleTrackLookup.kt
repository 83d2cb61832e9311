/*
 * Holds the subtitle tracks found for a video, plus a login-required flag.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.SubtitleTrack

data class SubtitleTrackLookup(
    val tracks: List<SubtitleTrack>,
    val loginRequired: Boolean,
)
