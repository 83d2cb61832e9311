/*
 * Registers an episode's focus requester under its epId in a shared map while the effect is
 * active, and removes it when the effect is disposed.
 */
package com.example.bilitv.feature.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.example.bilitv.core.model.PgcEpisode

private class PgcEpisodeRequesterEffect(
    private val requesters: SnapshotStateMap<Long, FocusRequester>,
    private val episode: PgcEpisode,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // A later registration for the same epId overwrites this entry.
        requesters[episode.epId] = requester
        return scope.onDispose {
            // Only unregister if no newer requester has replaced this one.
            if (requesters[episode.epId] === requester) {
                requesters.remove(episode.epId)
            }
        }
    }
}
