/*
 * Copies an episode's epId into shared state whenever that episode gains focus.
 */
package com.example.bilitv.feature.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.example.bilitv.core.model.PgcEpisode

private class PgcEpisodeFocusTracker(
    private val episode: PgcEpisode,
    private val lastEpisodeId: MutableState<Long>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus leaves the value alone, so it holds the most recently focused episode.
        if (state.isFocused) lastEpisodeId.value = episode.epId
    }
}
