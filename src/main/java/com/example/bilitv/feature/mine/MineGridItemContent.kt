/*
 * Renders one video card in a lazy grid from the item at a given index, and wires up its focus and
 * navigation. A FocusRequester is created for each focus key and passed, along with the shared
 * focusRequesters map, to a FocusRequesterEffect inside a DisposableEffect. The card's modifier
 * attaches that requester and a FocusMemorySaver, and click and long-click actions are built from
 * the card's route. Each helper object is remembered on exactly the values it captures, so it is
 * rebuilt only when one of them changes.
 */
package com.example.bilitv.feature.mine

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

internal class MineGridItemContent(
    private val items: List<*>,
    private val focusRoute: String,
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val uiState: State<MineUiState>,
    private val gridState: LazyGridState,
    private val sectionId: String,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // This is an unchecked cast, so an item that is not a VideoCard throws ClassCastException.
        val history = items[index] as VideoCard
        val historyKey = mineFocusKey(history)
        // Keyed on historyKey, so the same requester survives recomposition and is replaced only
        // when the focus key changes.
        val focusRequester = remember(historyKey) { FocusRequester() }
        // The effect is disposed and restarted whenever focusRoute, historyKey or focusRequester
        // changes, and it is disposed when the card leaves composition.
        DisposableEffect(
            focusRoute,
            historyKey,
            focusRequester,
            effect = remember(focusRequesters, historyKey, focusRequester) {
                FocusRequesterEffect(focusRequesters, historyKey, focusRequester)
            }
        )
        // onLongClick stays null unless historyCardRoute and then forceVideoDetailRoute both
        // return non-null, and only in that case is a NavigateAction remembered for the resulting
        // route.
        VideoGridCard(
            title = history.title,
            ownerName = history.ownerName,
            coverUrl = history.coverUrl,
            viewCount = history.viewCount,
            publishedAtEpochSeconds = history.publishedAtEpochSeconds,
            duration = history.duration,
            onClick = remember(history, focusRoute, sectionId, gridState, onNavigate) {
                OpenHistoryCardAction(history, focusRoute, sectionId, gridState, onNavigate)
            },
            modifier = Modifier
                .focusRequester(focusRequester)
                .onFocusChanged(
                    remember(focusRoute, historyKey, index, gridState, uiState) {
                        // Because index is one of its keys, the saver is rebuilt whenever the card
                        // appears at a different index.
                        FocusMemorySaver(focusRoute, historyKey, index, gridState, uiState)
                    }
                ),
            onLongClick = historyCardRoute(history)?.let(::forceVideoDetailRoute)?.let { playbackRoute ->
                remember(onNavigate, playbackRoute) {
                    NavigateAction(onNavigate, playbackRoute)
                }
            }
        )
    }
}
