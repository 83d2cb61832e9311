package com.example.bilitv.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

/**
 * Same registration as an inline DisposableEffect, written as a reusable function object.
 */
private class FocusRequesterRegistration(
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val requesterKey: String,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        focusRequesters[requesterKey] = requester
        return object : DisposableEffectResult {
            override fun dispose() {
                // Skip removal if another requester has since taken this key.
                if (focusRequesters[requesterKey] == requester) {
                    focusRequesters.remove(requesterKey)
                }
            }
        }
    }
}
