/*
 * Registers a focus requester under an item key while the effect is active, and unregisters it
 * when the effect is disposed.
 */
package com.example.bilitv.feature.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class RequesterDisposableEffect(
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val itemKey: String,
    private val requester: FocusRequester
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // This overwrites any requester already stored under the same key.
        requesters[itemKey] = requester
        return object : DisposableEffectResult {
            override fun dispose() {
                // The entry is removed only if it still maps to this requester. This way, a newer
                // requester stored under the same key survives this dispose.
                if (requesters[itemKey] == requester) requesters.remove(itemKey)
            }
        }
    }
}
