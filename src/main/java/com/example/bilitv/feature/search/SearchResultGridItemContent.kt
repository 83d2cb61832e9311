/*
 * Builds the composable content for one result cell in a lazy grid. Each cell's focus requester is
 * tied into a shared map keyed by the result's stable id. When the cell gains focus, it records
 * trace marks and scrolls the grid to the cell if the cell is not currently laid out.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.example.bilitv.core.model.SearchResult

/**
 * Grid cell for one search result. The cell's focus requester is registered under its stable id
 * while the cell is composed, so focus can be restored to it later.
 */
fun searchResultGridItemContent(
    items: List<SearchResult>,
    focusRoute: String,
    gridState: LazyGridState,
    onNavigate: (String) -> Unit,
    focusRequesters: SnapshotStateMap<String, FocusRequester>
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val result = items[index]
    val focusRequester = remember(result.stableId) { FocusRequester() }
    DisposableEffect(focusRoute, result.stableId, focusRequester) {
        // When the route or the id changes, the effect is disposed and rerun, so the entry is
        // stored again under the current id.
        focusRequesters[result.stableId] = focusRequester
        onDispose {
            // The entry is removed only if it still holds this cell's requester. Another
            // composition of the same id may have registered its own requester since, and removing
            // that one would lose its mapping.
            if (focusRequesters[result.stableId] === focusRequester) {
                focusRequesters.remove(result.stableId)
            }
        }
    }
    SearchResultCard(
        result = result,
        modifier = Modifier
            .focusRequester(focusRequester)
            .onFocusChanged {
                if (it.hasFocus) {
                    StartupTraceState.mark(focusRoute, "search_first_card_focus_received")
                    StartupTraceState.markSearchCardFocus(result.stableId)
                    // Visibility is checked by index against visibleItemsInfo. For example, focus
                    // landing on index 12 while indices 0 to 11 are laid out scrolls the grid so
                    // item 12 starts at the top with zero offset.
                    val visible = gridState.layoutInfo.visibleItemsInfo
                        .any { visibleItem -> visibleItem.index == index }
                    if (!visible) gridState.requestScrollToItem(
                        index = index,
                        scrollOffset = 0
                    )
                }
            },
        onNavigate = onNavigate
    )
}
