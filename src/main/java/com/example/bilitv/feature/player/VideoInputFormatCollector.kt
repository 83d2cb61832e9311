/*
 * Publishes the summary and display aspect ratio of each emitted video input format to the UI
 * state, ignoring formats while new media is awaited.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.player.PlaybackVideoInputFormat
import kotlinx.coroutines.flow.FlowCollector

internal class VideoInputFormatCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<PlaybackVideoInputFormat?> {
    override suspend fun emit(format: PlaybackVideoInputFormat?) {
        if (viewModel.awaitingNewMedia) return
        // A null format still clears both fields: the aspect ratio becomes null and the summary
        // comes from the null case.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            inputVideoFormatSummary = playbackVideoInputFormatSummary(format),
            sourceVideoAspectRatio = format?.displayAspectRatio,
        )
    }
}
