/*
 * Translates the playback states of one load attempt into UI state changes. Emissions are ignored
 * once the session is no longer current or a terminal failure has been flagged; the two Ref flags
 * are shared with the view model's stall-deadline and failure handlers, which receive them as
 * arguments. Resolving and buffering arm a stall deadline, Ready ends preparation, and errors go
 * to the failure handler.
 */
package com.example.bilitv.feature.live

import android.util.Log
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class PreparePlayerStateCollector(private val viewModel: LivePlayerViewModel, private val player: PlaybackSession, private val terminalFailure: Ref.BooleanRef, private val renderedReady: Ref.BooleanRef, private val streamUrl: String, private val desiredState: LivePlayerUiState, private val loadGeneration: Long, private val rollbackSnapshotExists: Boolean, private val rollbackSnapshot: LivePlayerViewModel.WorkingStream?) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        if (viewModel.player !== player || terminalFailure.element) return
        when (value) {
            PlaybackState.Idle -> Unit
            is PlaybackState.Resolving,
            is PlaybackState.Buffering -> {
                viewModel._uiState.value = viewModel._uiState.value.copy(loading = true, playing = false)
                // Armed again on every resolving or buffering emission, with the same flags and
                // rollback data this collector holds.
                viewModel.preparePlayerArmStallDeadline(player, terminalFailure, loadGeneration, renderedReady, rollbackSnapshot, rollbackSnapshotExists)
            }
            is PlaybackState.Ready -> {
                viewModel.preparationJob?.cancel()
                viewModel.preparationJob = null
                // Stream details from desiredState are merged only on the first Ready of this
                // attempt; later Ready emissions, such as after rebuffering, keep the current
                // state.
                val firstFrame = !renderedReady.element
                renderedReady.element = true
                viewModel.currentStreamUrl = streamUrl
                // The switch flag stays true only if a newer load generation has started since
                // this one; the switch error is set on the first frame when a rollback snapshot
                // exists.
                viewModel._uiState.value = (if (firstFrame) viewModel.withStreamDetails(viewModel._uiState.value, desiredState) else viewModel._uiState.value).copy(
                    loading = false,
                    playing = value.playing,
                    error = null,
                    streamReady = true,
                    streamSwitchInProgress = loadGeneration != viewModel.loadGeneration && viewModel._uiState.value.streamSwitchInProgress,
                    streamSwitchError = if (firstFrame && rollbackSnapshotExists) "切换未成功，已恢复原画质和线路；可重新选择后重试" else viewModel._uiState.value.streamSwitchError,
                )
                // When the screen should not play on resume, a Ready that reports playing is
                // paused at once.
                if (!viewModel.shouldPlayWhenResumed && value.playing) player.pause()
            }
            is PlaybackState.Ended -> viewModel._uiState.value = viewModel._uiState.value.copy(loading = false, playing = false, streamReady = false)
            is PlaybackState.Error -> {
                Log.e("LivePlayerVM", "Playback error: ${value.kind}")
                // Falls back to the error kind when no detail is present.
                viewModel.preparationFailed(terminalFailure, player, loadGeneration, renderedReady, rollbackSnapshot, rollbackSnapshotExists, value.detail ?: value.kind)
            }
        }
    }
}
