/*
 * Focus callback for a creator grid item that saves its route, item key, index and grid state
 * through saveCreatorFocus.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusState

internal class CreatorFocusListener(
    private val route: String,
    private val itemKey: String,
    private val index: Int,
    private val gridState: LazyGridState
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Focus-loss events are ignored, so only the item that gains focus is recorded.
        if (focusState.isFocused) {
            saveCreatorFocus(route, itemKey, index, gridState)
        }
    }
}
