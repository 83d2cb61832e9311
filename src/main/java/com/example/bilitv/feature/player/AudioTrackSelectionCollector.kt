/*
 * Copies each emitted audio track selection's summary and fallback reason into the player UI
 * state, but only once the controller is Ready and no new media is pending.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackAudioTrackSelection
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AudioTrackSelectionCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<PlaybackAudioTrackSelection> {
    override suspend fun emit(selection: PlaybackAudioTrackSelection) {
        if (viewModel.awaitingNewMedia) return
        // Selections seen before Ready are dropped rather than queued; PlaybackStateCollector
        // reads the controller's current selection when Ready arrives.
        if (viewModel.controller.state.value !is PlaybackState.Ready) return
        viewModel._uiState.update {
            it.copy(
                audioTrackSummary = selection.summary,
                audioTrackFallbackReason = selection.fallbackReason,
            )
        }
    }
}
