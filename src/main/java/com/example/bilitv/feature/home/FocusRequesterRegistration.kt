/*
 * Packages the body of a DisposableEffect as a reusable object: invoking it stores requester in
 * the shared map under requesterKey and returns a FocusRequesterDisposable built from that same
 * map, key and requester.
 */
package com.example.bilitv.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal class FocusRequesterRegistration(
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val requesterKey: String,
    private val requester: FocusRequester
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        focusRequesters[requesterKey] = requester
        return FocusRequesterDisposable(focusRequesters, requesterKey, requester)
    }
}
