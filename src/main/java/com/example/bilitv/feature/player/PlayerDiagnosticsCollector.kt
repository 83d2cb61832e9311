/*
 * Copies each playback diagnostics snapshot into the player UI state: dropped frames, buffering
 * count, buffering time, audio leveling status and the buffering flag.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.player.PlaybackDiagnostics
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PlayerDiagnosticsCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<PlaybackDiagnostics> {
    override suspend fun emit(value: PlaybackDiagnostics) {
        // update reapplies the copy if another writer changes the state meanwhile.
        viewModel._uiState.update {
            // Only these five fields change; every other field keeps its current value.
            it.copy(
                droppedVideoFrames = value.droppedVideoFrames,
                bufferingEvents = value.bufferingEvents,
                bufferingDurationMs = value.bufferingDurationMs,
                audioLevelingStatus = value.audioLevelingStatus,
                isBuffering = value.isBuffering,
            )
        }
    }
}
