/*
 * Cleanup for a category's focus registration, run when its DisposableEffect leaves composition or
 * its keys change.
 */
package com.example.bilitv.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal class CategoryFocusDisposable(
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val category: HomeCategory,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // The entry is removed only while it still holds this requester, so a newer registration
        // for the same id survives.
        if (requesters[category.id] == requester) requesters.remove(category.id)
    }
}
