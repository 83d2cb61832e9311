/*
 * Focus callback that passes its route, item key, index and grid state to saveCreatorFocus when
 * the item gains focus. Losing focus does nothing.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusState

private class VideoFocusChangedHandler(
    private val route: String,
    private val itemKey: String,
    private val index: Int,
    private val gridState: LazyGridState
) : (FocusState) -> Unit {
    override fun invoke(focus: FocusState) {
        if (focus.isFocused) {
            saveCreatorFocus(route, itemKey, index, gridState)
        }
    }
}
