/*
 * Turns each controller playback state into player view model updates: UI state, playback clock,
 * danmaku position and source recovery flags. A Ready state confirms the source: it clears
 * preparation and recovery bookkeeping, settles the confirmed video quality and audio track, and
 * republishes the clock. Other states mark the clock not ready and may arm a rebuffer deadline.
 * After that, every state is written into the UI state with a user-facing error message. Error and
 * Ended states then branch into quality recovery, address refresh, decoder fallback, or checkpoint
 * saving followed by ended handling.
 */
package com.example.bilitv.feature.player

import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.model.PlaybackState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class PlaybackStateCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(state: PlaybackState) {
        // States from the outgoing source are ignored entirely while new media is awaited, so none
        // of the bookkeeping below runs for them.
        if (viewModel.awaitingNewMedia) {
            return
        }
        if (state is PlaybackState.Ready) {
            viewModel.sourceHasBeenReady = true
            viewModel.waitingForRebuffer = false
            viewModel.sourcePreparationDeadline?.cancel()
            viewModel.sourcePreparationDeadline = null
            // A pending quality switch still needs its preparing label, so the label is cleared
            // only when no switch request remains.
            if (viewModel._uiState.value.qualitySwitchRequest == null) {
                viewModel.preparingQualitySourceLabel = null
            }
            viewModel.qualitySourceRecovery = null
            // Reaching Ready while recovering means the previous source came back, so the user is
            // told the new source failed and the old one was restored.
            if (viewModel.recoveringQualitySource) {
                viewModel.recoveringQualitySource = false
                viewModel._uiState.update {
                    it.copy(
                        error = "新${viewModel.recoveringSourceLabel}" +
                            "播放失败，已恢复原${viewModel.recoveringSourceLabel}",
                    )
                }
            }
            // The confirmed quality comes from the actual video track if known, else from the
            // descriptor's selected quality; for example 80 with no matching entry in qualities
            // shows "档位 80".
            viewModel._uiState.update { playerState ->
                val qualityId = playerState.actualVideoTrackId
                    ?: viewModel.currentDescriptor?.selectedQuality
                playerState.copy(
                    actualVideoTrackId = qualityId,
                    confirmedVideoQualityQn = qualityId,
                    confirmedVideoQuality = qualityId?.let { qn ->
                        viewModel.currentDescriptor?.qualities?.firstOrNull { it.qn == qn }?.description
                            ?: "档位 $qn"
                    },
                    audioTrackSummary = viewModel.controller.audioTrackSelection.value.summary,
                    confirmedAudioTrackPreference = viewModel.currentSourceAudioPreference,
                    audioTrackFallbackReason = viewModel.controller.audioTrackSelection.value.fallbackReason,
                )
            }
            viewModel.lastKnownPlaying = state.playing
            val currentPosition = viewModel.controller.currentPosition()
            // A pending remote scrub target takes priority over the player position and marks the
            // clock as scrubbing; the controller's duration and playing flag win over the state's
            // own values when present.
            viewModel._playbackClock.value = PlayerPlaybackClock(
                viewModel.remoteScrubTargetMs ?: currentPosition,
                viewModel.remoteScrubTargetMs != null,
                viewModel.controller.currentDurationMs() ?: state.durationMs,
                viewModel.controller.isPlaying() ?: state.playing,
                true,
            )
            viewModel._danmakuOverlayState.value =
                viewModel._danmakuOverlayState.value.copy(positionMs = currentPosition)
        } else {
            viewModel._playbackClock.value = viewModel._playbackClock.value.copy(isPlaying = false, isReady = false)
            // The rebuffer deadline is armed only when buffering or resolving follows an earlier
            // Ready while playing, and only if none is already active. Initial loading therefore
            // never arms it.
            if (
                (state is PlaybackState.Buffering || state is PlaybackState.Resolving) &&
                viewModel.sourceHasBeenReady &&
                viewModel.lastKnownPlaying &&
                viewModel.sourcePreparationDeadline?.isActive != true
            ) {
                viewModel.startSourcePreparationDeadline(
                    generation = viewModel.sourceGeneration,
                    rebuffering = true,
                )
            }
            // Ended and Idle are not stalls, so any running deadline is cancelled and the rebuffer
            // wait is cleared.
            if (state is PlaybackState.Ended || state is PlaybackState.Idle) {
                viewModel.sourcePreparationDeadline?.cancel()
                viewModel.waitingForRebuffer = false
            }
        }
        // The position stored in the UI state is pinned to zero; the live position is published
        // through _playbackClock above.
        val playbackState = if (state is PlaybackState.Ready) {
            state.copy(positionMs = 0L)
        } else {
            state
        }
        val current = viewModel._uiState.value
        viewModel._uiState.value = current.copy(
            playbackState = playbackState,
            error = when {
                state is PlaybackState.Error -> when (state.kind) {
                    "NetworkUnavailable" -> "网络连接失败，请检查网络后重试"
                    "SourceExpired", "PermissionDenied" ->
                        "该视频暂时无法播放（内容受限或链接过期），请更换视频或稍后重试"
                    else -> "播放失败，请尝试降低清晰度或更换视频"
                }
                state is PlaybackState.Ready -> null
                else -> current.error
            },
        )
        val originalErrorState = state as? PlaybackState.Error
        // A failure during recovery means the original source failed as well. The generic message
        // just written is replaced, and the method returns before the refresh and fallback steps.
        if (originalErrorState != null && viewModel.recoveringQualitySource) {
            viewModel.sourcePreparationDeadline?.cancel()
            viewModel.recoveringQualitySource = false
            viewModel._uiState.update {
                val label = viewModel.recoveringSourceLabel
                it.copy(error = "原${label}恢复失败，请手动重试或选择其他$label")
            }
            return
        }
        // With a recovery target recorded, an error restores the previous quality source and
        // returns, so address refresh and decoder fallback are skipped.
        if (originalErrorState != null && viewModel.qualitySourceRecovery != null) {
            viewModel.restorePreviousQualitySource()
            return
        } else if (originalErrorState != null) {
            viewModel.sourcePreparationDeadline?.cancel()
            viewModel.preparingQualitySourceLabel = null
        }
        if (originalErrorState?.kind == "SourceExpired") {
            viewModel.refreshExpiredPlaybackAddress()
        }
        if (originalErrorState?.kind == "DecoderUnsupported") {
            viewModel.fallbackFromUnsupportedDecoder()
        }
        // The checkpoint snapshot and generation are captured before launching, so they describe
        // the source that actually ended.
        if (state is PlaybackState.Ended) {
            val generation = viewModel.sourceGeneration
            val finalCheckpoint = viewModel.checkpointSnapshot(completed = true)
            viewModel.viewModelScope.launch {
                if (finalCheckpoint != null) {
                    viewModel.persistCheckpoint(finalCheckpoint, generation)
                }
                // After the save suspends, ended handling runs only if the source has not changed
                // and the state is still Ended, so a replay or new media started meanwhile is not
                // treated as ended.
                if (
                    generation == viewModel.sourceGeneration &&
                    viewModel._uiState.value.playbackState is PlaybackState.Ended
                ) {
                    viewModel.handleEnded()
                }
            }
        }
    }
}
