/*
 * Turns a playback-defaults load failure into a UI error message, then suspends until
 * playbackDefaultsRetry yields a value and returns true.
 */
package com.example.bilitv.feature.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class PlaybackDefaultsRetryHandler(
    private val viewModel: PlayerViewModel,
) {
    suspend fun handle(error: Throwable): Boolean {
        // Cancellation is rethrown so the coroutine stops rather than waiting for a retry.
        if (error is CancellationException) {
            throw error
        }
        val message = "默认偏好读取失败，可在默认设置中重试"
        viewModel._uiState.update { it.copy(playbackDefaultsLoadError = message) }
        viewModel.playbackDefaultsRetry.receive()
        return true
    }
}
