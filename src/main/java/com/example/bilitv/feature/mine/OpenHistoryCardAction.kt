/*
 * Click callback for a history card that saves the grid viewport and then navigates to the card's
 * route.
 */
package com.example.bilitv.feature.mine

import androidx.compose.foundation.lazy.grid.LazyGridState

import com.example.bilitv.core.model.VideoCard

internal class OpenHistoryCardAction(
    private val card: VideoCard,
    private val focusRoute: String,
    private val sectionId: String,
    private val gridState: LazyGridState,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A card with no route does nothing. When a route exists, the viewport is saved before
        // navigating, so it is stored before the screen is left.
        historyCardRoute(card)?.let { route ->
            saveMineViewport(
                route = focusRoute,
                sectionId = sectionId,
                index = gridState.firstVisibleItemIndex,
                offsetPx = gridState.firstVisibleItemScrollOffset,
            )
            onNavigate(route)
        }
    }
}
