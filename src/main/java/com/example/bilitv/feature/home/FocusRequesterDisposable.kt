/*
 * Disposable effect result that removes a focus requester from the shared map when disposed.
 */
package com.example.bilitv.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

class FocusRequesterDisposable(
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val requesterKey: String,
    private val requester: FocusRequester
) : DisposableEffectResult {
    override fun dispose() {
        // If a newer requester was stored under the same key, it is kept rather than removed.
        if (focusRequesters[requesterKey] == requester) {
            focusRequesters.remove(requesterKey)
        }
    }
}
