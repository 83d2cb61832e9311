/*
 * Renders one cell of the dynamic video grid. It picks the card at the given index and registers a
 * FocusRequester for that card under its key in the shared map while the cell is composed. It then
 * shows a VideoGridCard wired to navigation and to focus memory. A click opens the card's detail
 * route and a long click opens the forced detail route.
 */
package com.example.bilitv.feature.dynamic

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

internal class VideoGridItemContent(
    private val items: List<VideoCard>,
    private val focusRoute: String,
    private val uiState: State<DynamicUiState>,
    private val gridState: LazyGridState,
    private val onNavigate: (String) -> Unit,
    private val focusRequesters: SnapshotStateMap<String, FocusRequester>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Every card shown here must yield a key; a null from upSpaceVideoKey throws
        // IllegalArgumentException.
        val videoKey = requireNotNull(upSpaceVideoKey(item))
        // Remembered per key, so a cell reused for a different card gets a new requester.
        val requester = remember(videoKey) { FocusRequester() }

        // Register this card's requester so focus can be restored to it by key.
        DisposableEffect(focusRoute, videoKey, requester) {
            focusRequesters[videoKey] = requester
            onDispose {
                // Removes the entry only if it still holds this requester, so an older cell
                // leaving does not unregister a newer cell registered under the same key.
                if (focusRequesters[videoKey] === requester) {
                    focusRequesters.remove(videoKey)
                }
            }
        }

        VideoGridCard(
            title = item.title,
            ownerName = item.ownerName,
            coverUrl = item.coverUrl,
            viewCount = item.viewCount,
            onClick = { videoCardDetailRoute(item)?.let(onNavigate) },
            modifier = Modifier
                .focusRequester(requester)
                // Gaining focus saves this card as the one to restore. The next page is asked for by
                // the grid's scroll observer once focus brings the end into view.
                .saveDynamicFocusMemory(focusRoute, videoKey, index, gridState, uiState),
            publishedAtEpochSeconds = item.publishedAtEpochSeconds,
            duration = item.duration,
            onLongClick = videoCardDetailRoute(item)
                ?.let { detailRoute -> forceVideoDetailRoute(detailRoute) }
                ?.let { route -> { onNavigate(route) } }
        )
    }
}
