/*
 * Snapshot of playback position, duration, play and ready flags, and seek-preview state.
 */
package com.example.bilitv.feature.player

internal data class PlayerPlaybackClock(
    val positionMs: Long = 0L,
    val seekPreview: Boolean = false,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val isReady: Boolean = false,
)
