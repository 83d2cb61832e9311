/*
 * Draws the continue-watching block of the home list: a bold heading and a horizontal row of video
 * cards, one per entry of visibleContinueWatching. Each card registers its FocusRequester in the
 * shared focusRequesters map while it is composed, so other home code can look it up by key and
 * move focus there. Gaining focus records the card's contentKey as the restore target for
 * focusRoute and scrolls the row. A click goes through the view model, and a long click navigates
 * straight to the detail route when one exists.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.VideoGridCard
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.videoCardDetailRoute

private class ContinueWatchingSection(
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val continueWatchingListState: LazyListState,
    private val focusRoute: String,
    private val viewModel: HomeViewModel,
    private val visibleContinueWatching: List<ContinueWatchingItem>,
    private val onNavigate: (String) -> Unit,
) {
    /**
     * Must run inside a lazy list item, since it extends LazyItemScope; the row keeps its scroll
     * position in the caller-owned continueWatchingListState.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                "继续观看",
                color = BiliColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            Spacer(Modifier.height(6.dp))
            LazyRow(
                state = continueWatchingListState,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Item keys pair accountKey with contentKey, but the focus key below uses
                // contentKey alone, so two entries for the same content share one map slot.
                items(
                    items = visibleContinueWatching,
                    key = { item -> "${item.checkpoint.accountKey}:${item.checkpoint.contentKey}" },
                ) { item ->
                    val requesterKey = "continue-watching:${item.checkpoint.contentKey}"
                    // Keyed on requesterKey so the same requester survives recomposition, and a
                    // new one is made only when the content changes.
                    val focusRequester = remember(requesterKey) { FocusRequester() }
                    DisposableEffect(requesterKey, focusRequester) {
                        focusRequesters[requesterKey] = focusRequester
                        onDispose {
                            // Removes the entry only if it is still this requester, so disposing
                            // one card cannot drop a requester that another card with the same
                            // contentKey registered later.
                            if (focusRequesters[requesterKey] == focusRequester) {
                                focusRequesters.remove(requesterKey)
                            }
                        }
                    }
                    VideoGridCard(
                        title = item.video.title,
                        ownerName = "从 ${formatPlaybackPosition(item.checkpoint.positionMs)} 继续",
                        coverUrl = item.video.coverUrl,
                        viewCount = item.video.viewCount,
                        modifier = Modifier
                            .width(240.dp)
                            .focusRequester(focusRequester)
                            .onFocusChanged { state ->
                                if (state.isFocused) {
                                    HomeViewModel.rememberRestoreTarget(
                                        route = focusRoute,
                                        targetId = item.checkpoint.contentKey,
                                    )
                                    // A -1 from indexOf means the item has left the list, so no
                                    // scroll happens. Otherwise the row jumps two items back with
                                    // a -32 offset: focusing index 5 scrolls to index 3, and index
                                    // 1 clamps to 0, keeping earlier cards in view.
                                    val index = visibleContinueWatching.indexOf(item)
                                    if (index >= 0) {
                                        continueWatchingListState.requestScrollToItem(
                                            (index - 2).coerceAtLeast(0),
                                            scrollOffset = -32,
                                        )
                                    }
                                }
                            },
                        onClick = {
                            viewModel.onOpenContinueWatching(item, onNavigate)
                        },
                        publishedAtEpochSeconds = item.video.publishedAtEpochSeconds,
                        duration = item.video.duration,
                        onLongClick = videoCardDetailRoute(item.video)
                            ?.let { forceVideoDetailRoute(it) }
                            ?.let { route -> { onNavigate(route) } },
                    )
                }
            }
        }
    }
}
