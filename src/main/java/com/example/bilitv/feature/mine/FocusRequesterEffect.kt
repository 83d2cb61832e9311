/*
 * Disposable effect that registers an item's FocusRequester under the item's key while the item is
 * composed.
 */
package com.example.bilitv.feature.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal class FocusRequesterEffect(
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val itemKey: String,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(repeater: DisposableEffectScope): DisposableEffectResult {
        focusRequesters[itemKey] = requester
        return repeater.onDispose {
            // The entry is removed only if it still holds this requester; a newer composition of
            // the same key may have replaced it before this dispose runs.
            if (focusRequesters[itemKey] == requester) focusRequesters.remove(itemKey)
        }
    }
}
