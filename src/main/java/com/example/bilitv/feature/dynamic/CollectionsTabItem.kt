/*
 * Draws the collections tab chip in a lazy list, highlighted while that tab is active; clicking it
 * dispatches a tab selection.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CollectionsTabItem(
    state: UpSpaceUiState,
    dispatch: (UpSpaceAction) -> Unit,
) {
    val selected = state.tab == UpSpaceTab.COLLECTIONS
    val onClick =
        remember(dispatch) { { dispatch(UpSpaceAction.TabSelected(UpSpaceTab.COLLECTIONS)) } }
    CreatorActionChip("合集与系列", selected, onClick)
}
