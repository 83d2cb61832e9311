package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * One subtitle track of a video page: language code, display label, the subtitle file's URL and
 * whether the track is AI-generated.
 */
@Serializable
data class SubtitleTrack(
    val id: Long,
    val language: String,
    val label: String,
    val url: String,
    val isAi: Boolean
)
