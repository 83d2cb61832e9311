/*
 * Focus listener for a category grid card that saves a FocusMemory to FocusMemoryStore each time
 * the card gains focus. The snapshot holds the route, card key, index, time and the grid's first
 * visible item and offset.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore

internal class CategoryCardFocusMemory(
    private val focusRoute: String,
    private val videoKey: String,
    private val index: Int,
    private val categoryGridState: LazyGridState,
    private val uiState: State<HomeUiState>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus writes nothing.
        if (state.isFocused) {
            // The section id is built from the category selected at the moment focus lands, read
            // through uiState rather than fixed at construction.
            FocusMemoryStore.save(
                FocusMemory(
                    route = focusRoute,
                    sectionId = "category:${uiState.value.selectedCategoryId}",
                    itemId = videoKey,
                    index = index,
                    savedAtEpochMs = System.currentTimeMillis(),
                    scrollAnchorIndex = categoryGridState.firstVisibleItemIndex,
                    scrollAnchorOffsetPx = categoryGridState.firstVisibleItemScrollOffset
                )
            )
        }
    }
}
