/*
 * Focus-change callback that records where focus landed in the Mine grid so that it can be
 * restored later. It does nothing unless the item has just gained focus. It then saves the item's
 * key and index, the current time, and the grid's first visible item and offset as the scroll
 * anchor.
 */
package com.example.bilitv.feature.mine

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState

import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore

internal class FocusMemorySaver(
    private val focusRoute: String,
    private val itemKey: String,
    private val itemIndex: Int,
    private val gridState: LazyGridState,
    private val uiState: State<MineUiState>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            FocusMemoryStore.save(
                FocusMemory(
                    route = focusRoute,
                    sectionId = if (uiState.value.selectedTab == MineTab.Favorites) {
                        uiState.value.selectedFavoriteFolderId.toString()
                    } else uiState.value.selectedTab.type,
                    itemId = itemKey,
                    index = itemIndex,
                    savedAtEpochMs = System.currentTimeMillis(),
                    scrollAnchorIndex = gridState.firstVisibleItemIndex,
                    scrollAnchorOffsetPx = gridState.firstVisibleItemScrollOffset,
                ),
            )
        }
    }
}
