/*
 * Disposable effect body that maps an item's stableId to its focus requester in the shared map. It
 * returns a FocusRequesterDisposable that undoes the mapping. Each effect start overwrites the
 * entry, so the latest requester for an id wins.
 */
package com.example.bilitv.feature.search

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import com.example.bilitv.core.model.SearchResult

private class FocusRequesterRegistration(
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val item: SearchResult,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        focusRequesters[item.stableId] = requester
        return FocusRequesterDisposable(focusRequesters, item, requester)
    }
}
