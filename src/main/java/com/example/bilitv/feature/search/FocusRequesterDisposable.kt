/*
 * Cleanup for a focus requester registration, run when the matching disposable effect leaves
 * composition.
 */
package com.example.bilitv.feature.search

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import com.example.bilitv.core.model.SearchResult

internal class FocusRequesterDisposable(
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val item: SearchResult,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // A later registration for the same stableId may already have replaced this entry, and
        // removing it would drop the live card's requester.
        if (focusRequesters[item.stableId] == requester) {
            focusRequesters.remove(item.stableId)
        }
    }
}
