/*
 * Renders one video card of the home category grid at the given index and links it to the grid's
 * shared focus map under a key made from the selected category and the card's video key. Click,
 * long-click and focus handlers are held with remember, so each instance lasts until its inputs
 * change.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.VideoGridCard
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.videoCardDetailRoute

@Composable
internal fun HomeCategoryGridItem(
    items: List<VideoCard>,
    focusRoute: String,
    uiState: State<HomeUiState>,
    categoryGridState: LazyGridState,
    viewModel: HomeViewModel,
    onNavigate: (String) -> Unit,
    focusRequesters: SnapshotStateMap<String, FocusRequester>,
    scope: LazyGridItemScope,
    index: Int,
) {
    val card = items[index]
    // Throws IllegalArgumentException when homeCategoryVideoKey gives null, so callers may only
    // pass cards that yield a key.
    val key = requireNotNull(homeCategoryVideoKey(card))
    // Keyed on the video key, so the requester survives recomposition but is replaced when a
    // different card lands at this index.
    val focusRequester = remember(key) { FocusRequester() }
    // For example, category 7 and key "abc" give "7:abc", so the same video in two categories uses
    // two separate entries.
    val requesterKey = "${uiState.value.selectedCategoryId}:$key"
    // The registration object is the effect body; it is disposed and rerun whenever requesterKey
    // or focusRequester changes.
    DisposableEffect(
        requesterKey,
        focusRequester,
        remember(requesterKey, focusRequester) { FocusRequesterRegistration(focusRequesters, requesterKey, focusRequester) },
    )
    // Stays null when the card has no detail route, which leaves the card without a long-click
    // action.
    val onCardClick: (() -> Unit)? = videoCardDetailRoute(card)?.forceVideoDetailRoute()?.let { route ->
        remember(onNavigate, route) { RouteNavigateClick(onNavigate, route) }
    }
    VideoGridCard(
        title = card.title,
        ownerName = card.ownerName,
        coverUrl = card.coverUrl,
        viewCount = card.viewCount,
        onClick = remember(viewModel, card, onNavigate) { CategoryCardClick(viewModel, card, onNavigate) },
        modifier = Modifier
            .focusRequester(focusRequester)
            .onFocusChanged(
                remember(focusRoute, uiState, key, index, categoryGridState) {
                    // Receives both the index and the grid state alongside the key, along with the
                    // route and UI state.
                    CategoryCardFocusMemory(focusRoute, key, index, categoryGridState, uiState)
                },
            ),
        publishedAtEpochSeconds = card.publishedAtEpochSeconds,
        duration = card.duration,
        onLongClick = onCardClick,
    )
}
