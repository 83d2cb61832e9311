/*
 * Immutable snapshot of playback health: audio leveling status, dropped frame total, buffering
 * count, accumulated buffering time and current buffering flag.
 */
package com.example.bilitv.core.player

data class PlaybackDiagnostics(
    val audioLevelingStatus: AudioLevelingStatus = AudioLevelingStatus(),
    val droppedVideoFrames: Long = 0L,
    val bufferingEvents: Int = 0,
    val bufferingDurationMs: Long = 0L,
    val isBuffering: Boolean = false,
)
