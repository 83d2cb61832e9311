/*
 * Applies each emitted UserPreferences to the player. It first snapshots the values it will
 * compare against, then writes the new preferences into the view model's fields and the controller
 * and rebuilds the UI state. After that it triggers follow-up work only for what changed. Keys in
 * currentSettingsOverrides keep this session's choices for the audio track and subtitle mode, and
 * they are also passed to applyPlaybackStyleDefaults. Danmaku start and stop, codec and audio
 * reloads, and persisting the remembered speed run only while currentDescriptor is non-null.
 */
package com.example.bilitv.feature.player

import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.model.SubtitleMode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PlayerPreferencesCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        viewModel.let { viewModel ->
            val prefs = value
            // Old values are read before any field is overwritten, because the change checks
            // further down compare against them.
            val oldDanmaku = viewModel._uiState.value.danmakuEnabled
            val oldCodec = viewModel._uiState.value.codecPreference
            // A session override of the audio track keeps the current choice, which makes
            // audioChanged false.
            val nextAudio = if ("audio_track" in viewModel.currentSettingsOverrides) viewModel.audioTrackPreference else prefs.audioTrackPreference
            val audioChanged = viewModel.audioTrackPreference != nextAudio
            val oldSubtitleMode = viewModel._uiState.value.subtitleMode
            val oldSubtitleLanguage = viewModel._uiState.value.subtitleLanguage
            val oldSecondarySubtitleLanguage = viewModel._uiState.value.subtitleSecondaryLanguage
            val oldAiSubtitleAuto = viewModel.aiSubtitleAuto
            val oldConfiguredSpeed = viewModel.configuredPlaybackSpeed
            val oldRememberPlaybackSpeed = viewModel.rememberPlaybackSpeed
            // Stored speed is clamped to 0.5–2, so 3.0 becomes 2.0 and 0.25 becomes 0.5.
            viewModel.configuredPlaybackSpeed = prefs.playbackSpeed.coerceIn(0.5f, 2f)
            viewModel.rememberPlaybackSpeed = prefs.rememberPlaybackSpeed
            viewModel.danmakuScrollEnabled = prefs.danmakuScrollEnabled
            viewModel.danmakuTopEnabled = prefs.danmakuTopEnabled
            viewModel.danmakuBottomEnabled = prefs.danmakuBottomEnabled
            viewModel.danmakuColorEnabled = prefs.danmakuColorEnabled
            viewModel.danmakuSmartFilterLevel = prefs.danmakuSmartFilterLevel
            viewModel.danmakuExactBlockedWords = prefs.danmakuExactBlockedWords
            viewModel.danmakuContainsBlockedWords = prefs.danmakuContainsBlockedWords
            viewModel.defaultQn = prefs.defaultQuality
            viewModel.audioTrackPreference = nextAudio
            viewModel.audioLevelingMode = prefs.audioLevelingMode
            // The controller receives the same audio track and leveling values that were just
            // stored.
            viewModel.controller.setAudioTrackPreference(nextAudio)
            viewModel.controller.setAudioLevelingMode(prefs.audioLevelingMode)
            // Any string other than the two loop modes falls back to SEQUENCE.
            viewModel.defaultPlayMode = when (prefs.defaultPlayMode) {
                "LOOP_SINGLE" -> PlayMode.LOOP_SINGLE
                "LOOP_LIST" -> PlayMode.LOOP_LIST
                else -> PlayMode.SEQUENCE
            }
            viewModel.aiSubtitleAuto = prefs.aiSubtitleAuto
            // The current UI speed is written to the repository only when remember-speed switches
            // from off to on while a video is loaded. The write runs in its own coroutine, so emit
            // does not wait for it.
            if (!oldRememberPlaybackSpeed && viewModel.rememberPlaybackSpeed && viewModel.currentDescriptor != null) {
                val currentSpeed = viewModel._uiState.value.speed
                viewModel.viewModelScope.launch { viewModel.userPreferencesRepository.updatePlaybackSpeed(currentSpeed) }
            }
            // Clears the defaults load error. Play mode keeps the session choice when overridden, coin count is
            // clamped to 1–2, and speed stays live while playing unless the stored speed changed.
            viewModel._uiState.value =
                applyPlaybackStyleDefaults(viewModel._uiState.value, prefs, viewModel.currentSettingsOverrides).copy(
                playbackDefaults = prefs,
                playbackDefaultsLoadError = null,
                danmakuLowPowerMode = prefs.danmakuLowPowerMode,
                speed = if (oldConfiguredSpeed == viewModel.configuredPlaybackSpeed && viewModel.currentDescriptor != null)
                    viewModel._uiState.value.speed else viewModel.configuredPlaybackSpeed,
                remoteSeekSeconds = prefs.remoteSeekSeconds,
                touchSeekSeconds = prefs.touchSeekSeconds,
                controlsHideSeconds = prefs.controlsHideSeconds,
                showPageButtons = prefs.showPageButtons,
                showSeekButtons = prefs.showSeekButtons,
                showDanmakuButton = prefs.showDanmakuButton,
                showBottomProgress = prefs.showBottomProgress,
                doubleTapToSeekEnabled = prefs.doubleTapToSeekEnabled,
                continuousFastForward = prefs.continuousFastForward,
                confirmPlaybackExit = prefs.confirmPlaybackExit,
                simpleKeyMode = prefs.simpleKeyMode,
                playMode = if (viewModel.playModeSessionOverride) viewModel._uiState.value.playMode else viewModel.defaultPlayMode,
                playbackEndAction = prefs.playbackEndAction,
                defaultCoinNumber = prefs.defaultCoinNumber.coerceIn(1, 2),
                resumePlayback = prefs.resumePlayback,
                codecPreference = prefs.codecPreference,
                subtitleLanguage = prefs.subtitleLanguage,
                subtitleSecondaryLanguage = prefs.subtitleSecondaryLanguage
            )
            // The danmaku filter fields were just replaced, so the current active list is filtered
            // again right away instead of waiting for the scheduler's next emission.
            viewModel._danmakuOverlayState.value = viewModel._danmakuOverlayState.value.copy(
                activeDanmaku = viewModel.visibleDanmaku(viewModel.danmakuScheduler.activeDanmaku.value)
            )
            // danmakuEnabled now comes from applyPlaybackStyleDefaults. When it flips, the danmaku
            // pipeline is started or stopped.
            if (oldDanmaku != viewModel._uiState.value.danmakuEnabled && viewModel.currentDescriptor != null) {
                if (viewModel._uiState.value.danmakuEnabled) {
                    viewModel.startDanmaku()
                } else {
                    viewModel.stopDanmaku()
                }
            }
            // A changed subtitle mode is applied unless the mode was overridden this session, and
            // it is passed recordSetting = false.
            if ("sub_mode" !in viewModel.currentSettingsOverrides && oldSubtitleMode != prefs.subtitleMode) {
                viewModel.setSubtitleMode(prefs.subtitleMode, recordSetting = false)
            } else if (
                (oldSubtitleLanguage != prefs.subtitleLanguage || oldSecondarySubtitleLanguage != prefs.subtitleSecondaryLanguage || oldAiSubtitleAuto != prefs.aiSubtitleAuto) &&
                viewModel._uiState.value.subtitleMode == SubtitleMode.AUTO &&
                viewModel.currentCid > 0L &&
                viewModel.activeBvid().isNotBlank()
            ) {
                // Otherwise subtitles reload when a language or the AI-auto flag changed, but only
                // in AUTO mode with a positive cid and a non-blank bvid.
                viewModel.launchSubtitleLoad(-1)
            }
            // The controller speed is reset only when the stored speed changed or no video is
            // loaded. This lets a live speed change survive unrelated preference edits.
            if (oldConfiguredSpeed != viewModel.configuredPlaybackSpeed || viewModel.currentDescriptor == null) {
                viewModel.controller.setPlaybackSpeed(viewModel.configuredPlaybackSpeed)
            }
            // A new codec preference reloads the stream at the requested quality, or at defaultQn
            // if none was requested, and keeps the current quality label.
            if (oldCodec != prefs.codecPreference && viewModel.currentDescriptor != null) {
                viewModel.changeQuality(viewModel.requestedQualityQn ?: viewModel.defaultQn, viewModel._uiState.value.quality)
            }
            // An audio track change reloads the stream the same way, labelled with the track. If
            // the codec also changed, changeQuality runs twice.
            if (audioChanged && viewModel.currentDescriptor != null) {
                viewModel.changeQuality(viewModel.requestedQualityQn ?: viewModel.defaultQn, "音轨 · ${viewModel.audioTrackPreference.label}", "音轨")
            }
        }
    }
}
