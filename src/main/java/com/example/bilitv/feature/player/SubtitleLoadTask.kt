/*
 * Runs loadSubtitleSelection within 15 seconds and, when it times out or fails, turns subtitles
 * off and publishes an error. The failure is applied only while requestGeneration and
 * expectedSourceGeneration still equal subtitleGeneration and sourceGeneration, so a newer
 * subtitle request or source change is left untouched. On failure subtitleTimeline is cleared and
 * _subtitleText is emptied, so no old subtitle line stays on screen.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.SubtitleTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun PlayerViewModel.runSubtitleLoad(
    requestGeneration: Long,
    expectedSourceGeneration: Long,
    availableTracks: List<SubtitleTrack>,
    bvid: String,
    cid: Long,
    selectedIndex: Int,
) {
    try {
        withTimeout(15_000) {
            loadSubtitleSelection(
                declaredTracks = availableTracks,
                bvid = bvid,
                cid = cid,
                requestGeneration = requestGeneration,
                expectedSourceGeneration = expectedSourceGeneration,
                requestedTrackIndex = selectedIndex,
            )
        }
    } catch (error: Exception) {
        // Only timeouts are reported; other cancellations propagate.
        if (error is CancellationException && error !is TimeoutCancellationException) {
            throw error
        }
        if (requestGeneration != subtitleGeneration || expectedSourceGeneration != sourceGeneration) {
            return
        }
        subtitleTimeline = null
        // A timeout puts the same fixed retry text in both fields, while other errors show
        // error.message in error, or a fallback when the message is null.
        val isTimeout = error is TimeoutCancellationException
        _uiState.value = _uiState.value.copy(
            subtitleEnabled = false,
            actualSubtitleTrackId = null,
            subtitleLoading = false,
            subtitleLoadError = if (isTimeout) "字幕读取超时，请重试" else "字幕加载失败，请重新选择轨道或重试",
            error = if (isTimeout) "字幕读取超时，请重试" else "字幕加载失败：${error.message ?: "请稍后重试"}",
        )
        _subtitleText.value = ""
    }
}
