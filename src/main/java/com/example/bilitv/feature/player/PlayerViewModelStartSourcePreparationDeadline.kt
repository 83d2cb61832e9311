/*
 * Waits fifteen seconds for a prepared source to become ready and, if it has not, tears playback
 * down and reports a recoverable timeout. The generation argument ties one wait to one source, and
 * incrementing sourceGeneration on timeout makes an older pending wait return early. A pending
 * recovery of the previous quality source is handed to restorePreviousQualitySource instead.
 * Otherwise the error kind and messages are chosen from the recovery flag, an unfinished quality
 * switch and rebuffering.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.PlaybackState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun PlayerViewModel.awaitSourcePreparationDeadline(
    generation: Long,
    rebuffering: Boolean
) {
    delay(15_000L)
    // Only act if the same source is still pending and playback never became ready.
    if (generation != sourceGeneration || controller.state.value is PlaybackState.Ready) return
    val recoveringPrevious = qualitySourceRecovery != null
    if (recoveringPrevious) {
        restorePreviousQualitySource()
        return
    }
    val qualitySwitch = recoveringQualitySource
    // A rebuffering timeout is not reported as a quality-switch failure, even when a label is
    // still pending.
    val switchingQuality = preparingQualitySourceLabel != null && !rebuffering
    val switchingLabel = preparingQualitySourceLabel ?: recoveringSourceLabel
    recoveringQualitySource = false
    preparingQualitySourceLabel = null
    // Read before controller.release() below, and clamped so a negative position is stored as 0.
    timedOutSourcePositionMs = controller.currentPosition().coerceAtLeast(0L)
    sourceGeneration += 1
    awaitingNewMedia = true
    sourceJob?.cancel()
    clearPendingSeek()
    controller.release()
    stopDanmaku()
    checkpointJob?.cancel()
    subtitleJob?.cancel()
    _uiState.update {
        it.copy(
            playbackState = PlaybackState.Error(
                kind = if (qualitySwitch) "QualityRecoveryTimeout"
                else if (switchingQuality) "QualityPreparationTimeout"
                else if (rebuffering) "PlaybackBufferingTimeout"
                else "PlaybackPreparationTimeout",
                recoverable = true
            ),
            qualitySwitchRequest = null,
            qualitySwitchError = when {
                // For example, a label "清晰度" produces "原清晰度恢复超时，请手动重试或选择其他清晰度".
                qualitySwitch -> "原${switchingLabel}恢复超时，请手动重试或选择其他$switchingLabel"
                switchingQuality -> "新${switchingLabel}播放准备超时，请手动重试或选择其他$switchingLabel"
                else -> null
            },
            isBuffering = false,
            error = when {
                qualitySwitch -> "恢复播放超时，请手动重试或返回选择其他视频"
                rebuffering -> "视频缓冲超时，请检查网络后重试或返回选择其他视频"
                else -> "播放准备超时，请手动重试或返回选择其他视频"
            }
        )
    }
}
