/*
 * Focus-change handler for a grid item that writes the item's key and index, plus the grid's
 * current scroll position, to FocusMemoryStore under the given section.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusState
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore

@Suppress("FunctionName")
internal class SaveGridFocusAction(
    private val focusRoute: String,
    private val gridSection: String,
    private val key: String,
    private val index: Int,
    private val grid: LazyGridState,
) : (FocusState) -> Unit {
    override fun invoke(focused: FocusState) {
        // Only gaining focus saves; losing focus triggers no write at all.
        if (focused.isFocused) {
            FocusMemoryStore.save(
                FocusMemory(
                    route = focusRoute,
                    sectionId = gridSection,
                    itemId = key,
                    index = index,
                    savedAtEpochMs = System.currentTimeMillis(),
                    scrollAnchorIndex = grid.firstVisibleItemIndex,
                    scrollAnchorOffsetPx = grid.firstVisibleItemScrollOffset,
                ),
            )
        }
    }
}
