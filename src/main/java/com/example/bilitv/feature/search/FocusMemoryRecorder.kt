/*
 * Saves where focus sits in the search result grid each time a result card gains focus. Each
 * instance is bound to one result, its index and the grid state. When it is invoked with a focused
 * state, it stores the route, item id, index, current time, and the grid's first visible item and
 * offset in FocusMemoryStore. Focus losses are ignored, so the last card that gained focus is the
 * one that stays saved.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusState

import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.ui.FocusMemoryStore

private class FocusMemoryRecorder(
    private val focusRoute: String,
    private val item: SearchResult,
    private val index: Int,
    private val gridState: LazyGridState,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            FocusMemoryStore.save(
                FocusMemory(
                    route = focusRoute,
                    sectionId = "search-results",
                    itemId = item.stableId,
                    index = index,
                    savedAtEpochMs = System.currentTimeMillis(),
                    scrollAnchorIndex = gridState.firstVisibleItemIndex,
                    scrollAnchorOffsetPx = gridState.firstVisibleItemScrollOffset,
                ),
            )
        }
    }
}
