/*
 * Serializable description of one playable item: duration in milliseconds, quality choices,
 * subtitles and stream sources.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be missing from decoded input and then take those defaults.
 */
@Serializable
data class PlaybackDescriptor(
    val contentKey: String,
    val durationMs: Long,
    val qualities: List<QualityOption>,
    val subtitles: List<SubtitleTrack>,
    val selectedQuality: Int? = null,
    val dash: DashDescriptor? = null,
    val durl: List<DurlSegment> = emptyList(),
)
