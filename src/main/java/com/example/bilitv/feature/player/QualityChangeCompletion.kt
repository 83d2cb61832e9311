/*
 * Finishes a quality or audio-track switch by running PlayerQualityChangeCompletion for up to 15
 * seconds and then handling any failure. On failure it drops the result if a newer source
 * generation has started. If recovery state is still set and the player is not Ready, it restores
 * the previous source. Otherwise it reports the error, restores the old audio preference and
 * restarts the old source's checkpoint, danmaku and subtitle work, or arms a preparation deadline
 * if that source is still buffering.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.SubtitleMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlayerViewModel.completeQualityChange(
    generation: Long,
    qn: Int,
    sourceLabel: String,
    wasPlaying: Boolean,
    previousDescriptor: PlaybackDescriptor?,
    recovery: PlayerViewModel.QualitySourceRecovery?,
) {
    // Set only when the overall wait for the new source ran out.
    var requestTimedOut = false
    try {
        // A null result counts as a timeout: withTimeoutOrNull gives null once 15 000 ms pass.
        if (
            withTimeoutOrNull(15_000) {
                PlayerQualityChangeCompletion(
                    viewModel = this@completeQualityChange,
                    generation = generation,
                    qn = qn,
                    wasPlaying = wasPlaying,
                    recovery = recovery,
                ).complete()
            } == null
        ) {
            requestTimedOut = true
            // Throwing sends the timeout through the same catch path as other failures, and
            // requestTimedOut tells the two apart.
            throw IllegalStateException("Playback source request timed out")
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine is never reported as a failed switch.
        throw e
    } catch (e: Exception) {
        // Example: this call has generation 4 but sourceGeneration is now 5, so a newer request
        // owns the UI and this failure is dropped silently.
        if (generation != sourceGeneration) return

        val timedOut = requestTimedOut || e is SourceInfoTimeoutException
        // When recovery state still exists and nothing is playing Ready, the previous quality
        // source is rebuilt instead of showing an error.
        if (qualitySourceRecovery != null && controller.state.value !is PlaybackState.Ready) {
            restorePreviousQualitySource()
            return
        }

        qualitySourceRecovery = null
        preparingQualitySourceLabel = null

        if (
            recovery != null &&
            currentDescriptor == previousDescriptor &&
            controller.state.value is PlaybackState.Ready
        ) {
            // The old descriptor is still active and Ready, so the audio preference saved before
            // the switch is put back in the controller and the UI.
            audioTrackPreference = recovery.audioPreference
            controller.setAudioTrackPreference(audioTrackPreference)
            _uiState.update {
                it.copy(
                    audioTrackPreference = audioTrackPreference,
                )
            }
        }

        // A timeout gives the same text in both fields. Otherwise the error text depends on
        // whether sourceLabel is "音轨".
        _uiState.value = _uiState.value.copy(
            qualitySwitchRequest = null,
            qualitySwitchError = if (timedOut) {
                "${sourceLabel}请求超时，请重新选择或稍后重试"
            } else {
                "切换失败，请重新选择${sourceLabel}或稍后重试"
            },
            error = if (timedOut) {
                "${sourceLabel}请求超时，请重新选择或稍后重试"
            } else if (sourceLabel == "音轨") {
                "切换音轨失败，请稍后重试"
            } else {
                "切换清晰度失败，请稍后重试"
            },
        )

        if (
            previousDescriptor != null &&
            currentDescriptor == previousDescriptor &&
            controller.state.value is PlaybackState.Ready
        ) {
            // The previous source is still playing, so its checkpoint loop, danmaku and subtitles
            // restart. Danmaku needs wasPlaying and a cid above 0.
            startCheckpointLoop()
            if (wasPlaying && _uiState.value.danmakuEnabled && currentCid > 0) {
                startDanmaku()
            }
            if (_uiState.value.subtitleMode != SubtitleMode.OFF && currentCid > 0) {
                // AUTO passes -1 so the selector picks again. ON passes the stored index, for
                // example 2.
                launchSubtitleLoad(
                    if (
                        _uiState.value.subtitleMode == SubtitleMode.AUTO
                    ) {
                        -1
                    } else {
                        _uiState.value.selectedSubtitleIndex
                    },
                    generation,
                )
            }
        } else if (
            previousDescriptor != null &&
            currentDescriptor == previousDescriptor &&
            controller.state.value.let {
                it is PlaybackState.Buffering || it is PlaybackState.Resolving
            } &&
            (!sourceHasBeenReady || lastKnownPlaying)
        ) {
            // The old source is still buffering or resolving and has either never been ready or
            // was playing last. rebuffering tells the deadline which of the two cases applies.
            startSourcePreparationDeadline(
                generation = generation,
                rebuffering = sourceHasBeenReady,
            )
        }
    }
}
