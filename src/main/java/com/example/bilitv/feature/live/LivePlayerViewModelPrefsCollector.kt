/*
 * Applies each emitted user-preferences snapshot to a live player view model: it copies audio,
 * danmaku and live-playback settings into the model's fields, pushes the audio leveling mode to
 * the current player, and republishes the derived values in one UI state copy. Room-level
 * overrides take precedence over the global preference for danmaku enabling, screen area and
 * aspect ratio. Previous values are read before being overwritten, so the danmaku connection and
 * the reconnect job react only to transitions, not to every emission.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.datastore.UserPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class LivePlayerViewModelPrefsCollector(private val viewModel: LivePlayerViewModel) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        viewModel.audioLevelingMode = value.audioLevelingMode
        viewModel.player?.setAudioLevelingMode(viewModel.audioLevelingMode)
        val previousDanmakuEnabled = viewModel.danmakuEnabled
        val previousScrollEnabled = viewModel.danmakuScrollEnabled
        viewModel.globalDanmakuEnabled = value.danmakuEnabled
        // A non-null room override wins; for example, global true with override false leaves
        // danmaku disabled.
        viewModel.danmakuEnabled = viewModel.roomDanmakuOverride ?: viewModel.globalDanmakuEnabled
        viewModel.danmakuScrollEnabled = value.danmakuScrollEnabled
        // Opacity is clamped, so a stored 0 becomes 0.1 and 1.5 becomes 1.
        viewModel.danmakuOpacity = value.danmakuOpacity.coerceIn(0.1f, 1f)
        viewModel.danmakuScreenAreaPercent = viewModel.roomDanmakuAreaOverride ?: value.danmakuScreenAreaPercent
        viewModel.danmakuLowPowerMode = value.danmakuLowPowerMode
        viewModel.danmakuOutlineEnabled = value.danmakuOutlineEnabled
        viewModel.danmakuExactBlockedWords = value.danmakuExactBlockedWords
        viewModel.danmakuContainsBlockedWords = value.danmakuContainsBlockedWords
        viewModel.liveDefaultQuality = value.liveDefaultQuality
        viewModel.liveDefaultAspectRatio = value.liveAspectRatio
        val previousAutoReconnect = viewModel.autoReconnectLive
        viewModel.autoReconnectLive = value.autoReconnectLive
        viewModel.danmakuLaneCount = viewModel.laneCountFor(value)
        viewModel._uiState.value = viewModel._uiState.value.copy(
            danmakuEnabled = viewModel.danmakuEnabled, danmakuOpacity = viewModel.danmakuOpacity,
            danmakuLaneCount = viewModel.danmakuLaneCount,
            danmakuScreenAreaPercent = viewModel.danmakuScreenAreaPercent,
            danmakuLowPowerMode = viewModel.danmakuLowPowerMode,
            danmakuOutlineEnabled = viewModel.danmakuOutlineEnabled,
            liveAspectRatio = viewModel.roomAspectRatioOverride
                ?: viewModel.roomEntryAspectRatio ?: viewModel.liveDefaultAspectRatio,
            preferences = value,
        )
        // Either toggle being off stops danmaku, with DISCONNECTED when only scrolling is off and
        // DISABLED when danmaku itself is off.
        if (!viewModel.danmakuEnabled || !viewModel.danmakuScrollEnabled) {
            viewModel.stopDanmaku(
                if (viewModel.danmakuEnabled) LiveDanmakuConnectionState.DISCONNECTED
                else LiveDanmakuConnectionState.DISABLED,
            )
        } else if ((!previousDanmakuEnabled || !previousScrollEnabled) &&
            viewModel.currentRoomId > 0L &&
            viewModel.screenResumed
        ) {
            // Starts only on an off-to-on transition while a room is loaded and the screen is
            // resumed, so repeated emissions with both toggles on do not restart the connection.
            viewModel.startDanmaku()
        }
        // Reacts only to auto-reconnect changing from true to false.
        if (previousAutoReconnect && !viewModel.autoReconnectLive) {
            // Only an in-flight reconnect attempt is aborted and reported
            val job = viewModel.recoveryJob
            if (job != null && job.isActive) {
                job.cancel()
                // The reference is cleared so later checks do not find the cancelled job.
                viewModel.recoveryJob = null
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    loading = false,
                    playing = false,
                    error = "直播中断，自动重连已关闭，请手动重试",
                )
            }
        }
    }
}
