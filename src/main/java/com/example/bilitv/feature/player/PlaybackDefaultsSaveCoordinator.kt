/*
 * Runs at most one playback-default save at a time and reports its progress through the shared
 * PlayerUiState flow. save checks its guards synchronously, then launches write in the scope and
 * waits for the flow's preferences to match. Every outcome clears playbackDefaultsSavingId; a
 * timeout or a failure also sets an error message.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.datastore.UserPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class PlaybackDefaultsSaveCoordinator(
    private val state: MutableStateFlow<PlayerUiState>,
    private val scope: CoroutineScope,
) {
    fun save(
        id: String,
        matches: (UserPreferences) -> Boolean,
        write: suspend () -> Unit,
    ): Boolean {
        val current = state.value
        // A call made while another id is saving is rejected with false and leaves the state
        // unchanged.
        if (current.playbackDefaultsSavingId != null) return false
        val preferences = current.playbackDefaults
        // Without loaded preferences there is nothing to compare against, so an error is shown and
        // false is returned.
        if (preferences == null || current.playbackDefaultsLoadError != null) {
            state.update {
                it.copy(playbackDefaultsSaveError = "默认偏好尚未加载，请稍后重试")
            }
            return false
        }
        // Preferences that already match need no write, so any old error is cleared and the call
        // succeeds.
        if (matches(preferences)) {
            state.update { it.copy(playbackDefaultsSaveError = null) }
            return true
        }

        // Setting the saving id before launching makes any save call that follows return false
        // until the coroutine clears it.
        state.update { it.copy(playbackDefaultsSavingId = id, playbackDefaultsSaveError = null) }
        scope.launch {
            try {
                // The 5-second limit covers both the write and the wait for the flow to reflect
                // it.
                withTimeout(5_000L) {
                    write()
                    // Wait until the stored preferences reflect the written value.
                    state.first { next ->
                        val saved = next.playbackDefaults
                        next.playbackDefaultsLoadError == null && saved != null && matches(saved)
                    }
                }
                state.update { it.copy(playbackDefaultsSavingId = null, playbackDefaultsSaveError = null) }
            } catch (timeout: TimeoutCancellationException) {
                // A timeout leaves the result unconfirmed rather than failed, so it gets its own
                // message.
                state.update {
                    it.copy(
                        playbackDefaultsSavingId = null,
                        playbackDefaultsSaveError = "尚未确认保存结果，请稍后核对已存默认值",
                    )
                }
            } catch (error: CancellationException) {
                // The timeout catch must come first because TimeoutCancellationException is a
                // CancellationException. Any other cancellation only clears the saving id and is
                // rethrown so that cancellation keeps propagating.
                state.update {
                    it.copy(
                        playbackDefaultsSavingId = null,
                    )
                }
                throw error
            } catch (failure: Exception) {
                state.update {
                    it.copy(
                        playbackDefaultsSavingId = null,
                        playbackDefaultsSaveError = "默认偏好保存失败，请重试",
                    )
                }
            }
        }
        // True means the save was accepted or already matched, not that the write has finished.
        return true
    }
}
