/*
 * Registers a focus requester under a string key in a shared snapshot map while a disposable
 * effect is active, and removes it when the effect is disposed.
 */
package com.example.bilitv.feature.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class LiveScreenRequesterEffect(
    private val key: String,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Overwrites any requester already registered under the same key.
        requesters[key] = requester
        return object : DisposableEffectResult {
            override fun dispose() {
                // Only unregister if the entry still belongs to this requester
                if (requesters[key] == requester) requesters.remove(key)
            }
        }
    }
}

/**
 * Extension form for use inside a DisposableEffect block; it builds the effect and runs it at once
 * against this scope.
 */
internal fun DisposableEffectScope.liveRequesterEffect(
    requesters: SnapshotStateMap<String, FocusRequester>,
    key: String,
    requester: FocusRequester,
): DisposableEffectResult = LiveScreenRequesterEffect(key, requesters, requester)(this)
