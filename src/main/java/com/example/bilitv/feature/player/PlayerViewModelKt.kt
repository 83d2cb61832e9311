package com.example.bilitv.feature.player

import com.example.bilitv.core.datastore.UserPreferences

internal const val MIN_RESUME_POSITION_MS = 30_000L

private const val CHECKPOINT_INTERVAL_MS = 5_000L

private const val MAX_LOW_POWER_DANMAKU = 40

internal const val SEGMENT_SIZE_MS = 360_000L

/** Defines a stable account identity for interaction state without copying account credentials. */
internal fun interactionAccountKey(isLoggedIn: Boolean, userId: String?): String =
    if (isLoggedIn) "user:${userId.orEmpty()}" else "guest"

/**
 * Converts the current playback position to the subtitle sidecar's timeline.
 *
 * A positive offset makes subtitles appear later. Therefore a request earlier
 * than zero may deliberately return no active cue instead of clamping to zero.
 * A negative offset that would overflow is clamped to [Long.MAX_VALUE].
 */
fun subtitleTimelinePositionMs(
    playbackPositionMs: Long,
    offsetMs: Int
): Long? {
    // Negative playback positions count as zero.
    val playbackPosition = playbackPositionMs.coerceAtLeast(0L)
    // Offsets beyond ±5000 ms are clamped. With position 3000 and offset 5000 the cue time would
    // be -2000, so null is returned. With position 10000 and offset -2000 the result is 12000.
    val offset = offsetMs.coerceIn(-5000, 5000).toLong()
    return if (offset > 0 && playbackPosition < offset) {
        null
    } else if (offset < 0 && playbackPosition > Long.MAX_VALUE + offset) {
        Long.MAX_VALUE
    } else {
        playbackPosition - offset
    }
}

/**
 * Returns whether the end-of-playback action runs: only in sequence mode and
 * only on the last page.
 */
fun shouldRunPlaybackEndAction(
    playMode: PlayMode,
    pageIndex: Int,
    pageCount: Int
): Boolean =
    playMode == PlayMode.SEQUENCE && (pageCount <= 1 || pageIndex >= pageCount - 1)

/**
 * Applies preference defaults to playback-style inputs; inputs named in
 * [overrides] keep the value already in [state].
 */
fun applyPlaybackStyleDefaults(
    state: PlayerUiState,
    preferences: UserPreferences,
    overrides: Set<String>
): PlayerUiState {
    // Density maps to lanes: "sparse" gives 6, "dense" gives 12, and any other value gives 8.
    val danmakuLaneCount =
        if (overrides.contains("dm_density")) {
            state.danmakuLaneCount
        } else {
            when (preferences.danmakuDensity) {
                "sparse" -> 6
                "dense" -> 12
                else -> 8
            }
        }
    // Each field keeps its current value only when its literal key is in overrides. A key that
    // matches no entry makes that field always take the preference.
    return state.copy(
        videoAspectRatio =
            if (overrides.contains("aspect")) state.videoAspectRatio
            else preferences.videoAspectRatio,
        videoScaleMode =
            if (overrides.contains("scale")) state.videoScaleMode
            else preferences.videoScaleMode,
        audioTrackPreference =
            if (overrides.contains("audio_track")) state.audioTrackPreference
            else preferences.audioTrackPreference,
        danmakuEnabled =
            if (overrides.contains("danmaku")) state.danmakuEnabled
            else preferences.danmakuEnabled,
        danmakuAlpha =
            if (overrides.contains("dm_alpha")) state.danmakuAlpha
            else preferences.danmakuOpacity,
        danmakuLaneCount = danmakuLaneCount,
        danmakuSizeScale =
            if (overrides.contains("dm_size")) state.danmakuSizeScale
            else preferences.danmakuSizeScale,
        danmakuSpeedScale =
            if (overrides.contains("dm_speed")) state.danmakuSpeedScale
            else preferences.danmakuSpeedScale,
        danmakuScreenAreaPercent =
            if (overrides.contains("dm_area")) state.danmakuScreenAreaPercent
            else preferences.danmakuScreenAreaPercent,
        danmakuOutlineEnabled =
            if (overrides.contains("dm_outline")) state.danmakuOutlineEnabled
            else preferences.danmakuOutlineEnabled,
        subtitleFontSize =
            if (overrides.contains("sub_size")) state.subtitleFontSize
            else preferences.subtitleFontSize,
        subtitleBackgroundAlpha =
            if (overrides.contains("sub_background")) state.subtitleBackgroundAlpha
            else preferences.subtitleBackgroundAlpha,
        subtitleOutlineEnabled =
            if (overrides.contains("sub_outline")) state.subtitleOutlineEnabled
            else preferences.subtitleOutlineEnabled
    )
}
