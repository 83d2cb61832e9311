/*
 * Lays out the dynamic screen as a followed-ups pane and a video grid pane, side by side on wide
 * screens and stacked on narrow ones, and drives paging for both. Effects keyed on the loading
 * flags in uiState check once whether the end of the ups list or the grid is already visible, and
 * if so dispatch LoadMoreUps or LoadMoreContent to the view model. Two observer blocks watch
 * scrolling. The ups list state is created here and the grid state is passed in, so the panes and
 * the paging checks read the same scroll positions.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.example.bilitv.core.ui.ManualAppendFocus

/**
 * Holds the screen's shared state, interaction sources and focus-requester map so invoke needs
 * only the layout scope; each value is handed on to the panes or the paging effects.
 */
internal class DynamicScreenContent(
    private val uiState: State<DynamicUiState>,
    private val viewModel: DynamicViewModel,
    private val gridState: LazyGridState,
    private val spaceInteractionSource: MutableInteractionSource,
    private val onNavigate: (String) -> Unit,
    private val upsRetryInteractionSource: MutableInteractionSource,
    private val focusRoute: String,
    private val appendFocus: ManualAppendFocus,
    private val appendKeys: List<String>,
    private val contentRetryInteractionSource: MutableInteractionSource,
    private val emptyLoadInteractionSource: MutableInteractionSource,
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // At 600.dp or wider the panes sit in a Row; at 599.dp they stack in a Column.
        val useTwoPane = scope.maxWidth >= 600.dp
        // Remembered outside the branch, so switching between Row and Column keeps the ups list's
        // scroll position.
        val uiLazyListState = rememberLazyListState()

        // Load more followed ups once the list end is visible.
        LaunchedEffect(
            uiState.value.upsHasMore,
            uiState.value.upsLoading,
            uiState.value.upsError
        ) {
            // Reads the latest state inside the coroutine; the key values only decide when this
            // check reruns.
            val current = uiState.value
            val lastVisibleIndex =
                uiLazyListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@LaunchedEffect
            // A pending error blocks the request, so a failing page is not fetched again just
            // because a flag changed. With 20 items the last visible index must reach 19.
            if (
                current.upsHasMore &&
                !current.upsLoading &&
                current.upsError == null &&
                lastVisibleIndex >= uiLazyListState.layoutInfo.totalItemsCount - 1
            ) {
                viewModel.dispatch(DynamicAction.LoadMoreUps)
            }
        }

        // Load more videos once the grid end is visible.
        LaunchedEffect(
            uiState.value.items.isNotEmpty(),
            uiState.value.hasMore,
            uiState.value.loading,
            uiState.value.loadingMore,
            uiState.value.error,
            uiState.value.manualLoadMoreRequired
        ) {
            // Keying on items.isNotEmpty reruns this check when the first page arrives, so a grid
            // whose first page fits on screen still asks for the next one.
            val current = uiState.value
            val lastVisibleIndex =
                gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@LaunchedEffect
            // While manualLoadMoreRequired is set this check never dispatches, whatever is
            // visible; either loading flag also holds it back.
            if (
                current.hasMore &&
                !current.loading &&
                !current.loadingMore &&
                current.error == null &&
                !current.manualLoadMoreRequired &&
                lastVisibleIndex >= gridState.layoutInfo.totalItemsCount - 1
            ) {
                viewModel.dispatch(DynamicAction.LoadMoreContent)
            }
        }

        // Scrolling either list near its end asks for the next page.
        LaunchedEffect(uiLazyListState, block = UpsScrollObserver(uiLazyListState, viewModel, uiState))
        // The grid observer restarts whenever the grid turns empty or non-empty or the manual-load
        // flag flips.
        LaunchedEffect(
            uiState.value.items.isEmpty(),
            uiState.value.manualLoadMoreRequired,
            block = GridScrollObserver(uiState, gridState, viewModel)
        )

        if (useTwoPane) {
            // The following pane takes its own width and the video pane gets the remaining width
            // through weight(1f).
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                FollowingPane(
                    sideBySide = true,
                    uiState = uiState.value,
                    spaceInteractionSource = spaceInteractionSource,
                    onNavigate = onNavigate,
                    upsListState = uiLazyListState,
                    viewModel = viewModel,
                    upsRetryInteractionSource = upsRetryInteractionSource
                )
                DynamicVideoPane(
                    gridState = gridState,
                    uiState = uiState.value,
                    focusRoute = focusRoute,
                    onNavigate = onNavigate,
                    appendFocus = appendFocus,
                    appendKeys = appendKeys,
                    viewModel = viewModel,
                    contentRetryInteractionSource = contentRetryInteractionSource,
                    emptyLoadInteractionSource = emptyLoadInteractionSource,
                    focusRequesters = focusRequesters,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        } else {
            // Stacked, the video pane takes whatever height the following pane leaves.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                FollowingPane(
                    sideBySide = false,
                    uiState = uiState.value,
                    spaceInteractionSource = spaceInteractionSource,
                    onNavigate = onNavigate,
                    upsListState = uiLazyListState,
                    viewModel = viewModel,
                    upsRetryInteractionSource = upsRetryInteractionSource
                )
                DynamicVideoPane(
                    gridState = gridState,
                    uiState = uiState.value,
                    focusRoute = focusRoute,
                    onNavigate = onNavigate,
                    appendFocus = appendFocus,
                    appendKeys = appendKeys,
                    viewModel = viewModel,
                    contentRetryInteractionSource = contentRetryInteractionSource,
                    emptyLoadInteractionSource = emptyLoadInteractionSource,
                    focusRequesters = focusRequesters,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )
            }
        }
    }
}
