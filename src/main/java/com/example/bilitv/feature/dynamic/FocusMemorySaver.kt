/*
 * Saves a FocusMemory entry to FocusMemoryStore each time the modified element gains focus. The
 * entry holds the route, the selected up mid as a string, the item key and index, the current
 * time, and the grid's first visible item index and scroll offset. Losing focus saves nothing.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged

import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore

internal fun Modifier.saveDynamicFocusMemory(
    focusRoute: String,
    itemKey: String,
    index: Int,
    gridState: LazyGridState,
    uiState: State<DynamicUiState>
): Modifier = onFocusChanged { focusState: FocusState ->
    if (focusState.isFocused) {
        // The state is read at focus time rather than at composition, so the latest selection is
        // stored.
        val state = uiState.value
        FocusMemoryStore.save(
            FocusMemory(
                focusRoute,
                state.selectedUpMid.toString(),
                itemKey,
                index,
                System.currentTimeMillis(),
                gridState.firstVisibleItemIndex,
                gridState.firstVisibleItemScrollOffset
            )
        )
    }
}
