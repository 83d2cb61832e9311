package com.example.bilitv.feature.dynamic

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

/**
 * Runs when the item's effect is disposed; a later item with the same key may already have put its
 * own requester in the map.
 */
private class CreatorRequesterDisposable(
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val itemKey: String,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // Only drop the entry if it still points to this item's requester.
        if (requesters[itemKey] == requester) {
            requesters.remove(itemKey)
        }
    }
}
