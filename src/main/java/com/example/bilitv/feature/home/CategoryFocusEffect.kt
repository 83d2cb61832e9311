/*
 * Effect body for DisposableEffect: it registers a category's focus requester under the category
 * id in a shared snapshot map, and returns a CategoryFocusDisposable to undo that.
 */
package com.example.bilitv.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal class CategoryFocusEffect(
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val category: HomeCategory,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Any requester already stored for this id is replaced.
        requesters[category.id] = requester
        // The cleanup gets this same requester, so it removes only this registration.
        return CategoryFocusDisposable(requesters, category, requester)
    }
}
