/*
 * Renders one creator-collection cell of a lazy grid. The index selects the collection, whose
 * derived key names a focus requester registered for the route. A focus listener tied to the grid
 * state is attached, and the card is shown with a click handler built from the UI state and
 * navigation callback.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.example.bilitv.core.model.CreatorCollection

internal class CreatorCollectionGridItem(
    private val items: List<CreatorCollection>,
    private val route: String,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val gridState: LazyGridState,
    private val state: UpSpaceUiState,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the grid's item count must equal
        // items.size.
        val collection = items[index]
        val collectionKey = creatorCollectionKey(collection.key)
        // Keyed on the collection key, so recomposition keeps the same requester and only a
        // different collection gets a new one.
        val requester = remember(collectionKey) { FocusRequester() }
        RegisterCreatorRequester(
            route = route,
            itemKey = collectionKey,
            requester = requester,
            requesters = requesters
        )
        val modifier = Modifier
            .focusRequester(requester)
            .onFocusChanged(
                remember(route, collectionKey, index, gridState) {
                    CreatorFocusListener(
                        route = route,
                        itemKey = collectionKey,
                        index = index,
                        gridState = gridState
                    )
                }
            )
        // The card keeps one click handler until state, collection or onNavigate changes.
        val onClick = remember(state, collection, onNavigate) {
            CreatorCollectionClick(
                state = state,
                collection = collection,
                onNavigate = onNavigate
            )
        }
        CreatorCollectionCard(
            collection = collection,
            modifier = modifier,
            onClick = onClick
        )
    }
}
