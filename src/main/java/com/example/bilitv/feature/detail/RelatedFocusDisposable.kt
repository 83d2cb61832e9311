/*
 * Cleanup for a DisposableEffect that removes a key's focus requester from the shared map, but
 * only if the map entry is still this requester. A newer registration under the same key survives.
 */
package com.example.bilitv.feature.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

class RelatedFocusDisposable(
    private val relatedFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val key: String,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        if (relatedFocusRequesters[key] === requester) {
            relatedFocusRequesters.remove(key)
        }
    }
}
