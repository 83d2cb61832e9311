/*
 * Focus listener for one category tab. Each time the tab gains focus, it saves a FocusMemory to
 * FocusMemoryStore with the route, the category bar section, the tab's id and position, the time,
 * and the row's scroll anchor.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusState

import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore

internal class CategoryFocusSaver(
    private val focusRoute: String,
    private val category: HomeCategory,
    private val categories: List<HomeCategory>,
    private val rowState: LazyListState,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Only focus gains are recorded; a loss of focus or any other state change writes nothing.
        if (state.isFocused) {
            // index is -1 when category is not in categories, since indexOf compares with
            // equals. The row's scroll position is stored with the item.
            FocusMemoryStore.save(
                FocusMemory(
                    route = focusRoute,
                    sectionId = "category-bar",
                    itemId = category.id,
                    index = categories.indexOf(category),
                    savedAtEpochMs = System.currentTimeMillis(),
                    scrollAnchorIndex = rowState.firstVisibleItemIndex,
                    scrollAnchorOffsetPx = rowState.firstVisibleItemScrollOffset,
                ),
            )
        }
    }
}
