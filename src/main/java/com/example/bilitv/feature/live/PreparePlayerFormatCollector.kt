/*
 * Publishes the source video's display aspect ratio to the UI state, but only while the given
 * session is still the view model's current player. Null, NaN, infinite or non-positive ratios are
 * published as null.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.player.PlaybackVideoInputFormat
import kotlinx.coroutines.flow.FlowCollector

internal class PreparePlayerFormatCollector(private val viewModel: LivePlayerViewModel, private val player: PlaybackSession) : FlowCollector<PlaybackVideoInputFormat?> {
    override suspend fun emit(value: PlaybackVideoInputFormat?) {
        if (viewModel.player === player) {
            viewModel._uiState.value = viewModel._uiState.value.copy(
                sourceVideoAspectRatio = value?.displayAspectRatio?.takeIf { it.isFinite() && it > 0f },
            )
        }
    }
}
