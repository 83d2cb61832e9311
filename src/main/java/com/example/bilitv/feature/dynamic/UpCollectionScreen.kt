/*
 * A TV screen that lists the videos of one creator's collection or series in a focusable grid. The
 * public entry reads the view model's state, sends Enter whenever the owner or collection changes,
 * and keys its content on that pair. The content derives a session key and a list of item keys. It
 * shares the key list and a map of focus requesters between grid focus restoration, the video
 * cards and the manual append focus. It also sends LoadMore once the grid's last item scrolls into
 * view.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.adaptiveVideoGridCells
import com.example.bilitv.core.ui.rememberManualAppendFocus
import com.example.bilitv.core.ui.requestFocusWhenAvailable

@Composable
fun UpCollectionScreen(
    ownerMid: Long,
    destinationId: CreatorCollectionId?,
    title: String = "",
    onNavigate: (String) -> Unit = {},
    onBack: () -> Unit = {},
    model: UpCollectionViewModel = hiltViewModel()
) {
    val raw by model.uiState.collectAsState()
    // The view model's state is used only once it matches the requested mid and collection. For
    // example, moving from collection A to B while raw still holds A's items shows an empty
    // loading state for B instead of A's videos.
    val state = if (raw.mid == ownerMid && raw.collection == destinationId) raw
        else UpCollectionUiState(mid = ownerMid, collection = destinationId, loading = true)
    LaunchedEffect(ownerMid, destinationId) { model.dispatch(UpCollectionAction.Enter(ownerMid, destinationId)) }
    // Keying on the destination discards the remembered grid scroll position and focus requesters,
    // so a new collection starts with fresh ones.
    key(ownerMid, destinationId) {
        UpCollectionContent(state, title, model::dispatch, onNavigate, onBack)
    }
}

@Composable
private fun UpCollectionContent(
    state: UpCollectionUiState,
    tab: String,
    dispatch: (UpCollectionAction) -> Unit,
    onSelect: (String) -> Unit,
    onBack: () -> Unit
) {
    val gridState = rememberLazyGridState()
    // Maps an item key to its card's FocusRequester. It is shared by the card items, focus
    // restoration and the manual append callback.
    val focusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // With mid 42 and no collection this gives "up-collection:42:invalid". The key identifies the
    // session for focus restoration and append focus.
    val sessionKey = "up-collection:${state.mid}:${state.collection?.let(::creatorCollectionKey) ?: "invalid"}"
    // Items for which upSpaceVideoKey returns null are dropped, so itemKeys can be shorter than
    // state.items.
    val itemKeys = state.items.mapNotNull(::upSpaceVideoKey)
    // Index + 1 skips the header item; focus is requested once the card is composed.
    val manualFocusRequest = rememberManualAppendFocus(
        route = sessionKey,
        keys = itemKeys,
        isLoading = state.loadingMore
    ) { requestedKey, index ->
        gridState.scrollToItem(index + 1)
        // Suspends until the next frame after the scroll, before looking up the card's requester.
        withFrameNanos { Unit }
        focusRequesters.requestFocusWhenAvailable(requestedKey)
    }

    RestoreCreatorGridFocus(
        route = sessionKey,
        keys = itemKeys,
        gridState = gridState,
        requesters = focusRequesters,
        repairRevision = state.contentRevision
    )

    // The effect restarts whenever any guard input changes, which cancels a running collection.
    LaunchedEffect(
        sessionKey, itemKeys.isNotEmpty(), state.loading, state.loadingMore,
        state.hasMore, state.error, state.manualLoadMoreRequired
    ) {
        // Automatic paging runs only when there are keyed items, no load is in flight, more pages
        // exist, no error is shown and manual loading is not required.
        if (itemKeys.isEmpty() || state.loading || state.loadingMore || !state.hasMore ||
            state.error != null || state.manualLoadMoreRequired) return@LaunchedEffect

        // totalItemsCount includes the header and status rows. With 10 videos it is 12, so
        // LoadMore fires once index 11, the status row, is visible.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastVisibleIndex ->
                // Load the next page once the end of the grid comes into view.
                if (lastVisibleIndex != null && lastVisibleIndex >= gridState.layoutInfo.totalItemsCount - 1) {
                    dispatch(UpCollectionAction.LoadMore)
                }
            }
    }

    // Any kind other than SERIES, including a null collection, is labelled as a collection.
    val isSeries = state.collection?.kind == CreatorCollectionKind.SERIES
    val label = if (isSeries) "系列" else "合集"
    // Refresh needs a positive mid and a positive collection id. Otherwise the chip is hidden and
    // the missing-ID notice below is shown.
    val canRefresh = state.mid > 0 && state.collection != null && state.collection.id > 0

    Column(modifier = Modifier.fillMaxSize().background(BiliColors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CreatorActionChip("返回", false, onBack)
            Text(
                "${label}视频",
                modifier = Modifier.weight(1f),
                color = BiliColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (canRefresh) {
                CreatorActionChip("刷新", false) { dispatch(UpCollectionAction.Refresh) }
            }
        }
        LazyVerticalGrid(
            columns = adaptiveVideoGridCells(),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = gridState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The header fills a whole row as grid index 0, which is why the append focus scrolls
            // to index + 1.
            item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    text = "${tab.ifBlank { "${label}视频" }} · ${state.items.size} 视频",
                    color = BiliColors.textSecondary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            creatorVideoItems(state.items, gridState, sessionKey, focusRequesters, onSelect)
            item(key = "status", span = { GridItemSpan(maxLineSpan) }) {
                // The Retry and LoadMore dispatches, plus the callback that scrolls to and focuses
                // a newly appended card, are handed to the status row.
                CreatorInlineStatus(
                    itemKeys = itemKeys,
                    loading = state.loading,
                    loadingMore = state.loadingMore,
                    hasMore = state.hasMore,
                    error = state.error,
                    onRetry = { dispatch(UpCollectionAction.Retry) },
                    onLoadNextPage = { dispatch(UpCollectionAction.LoadMore) },
                    requestFirstItemFocus = manualFocusRequest
                )
                // The empty message appears only when no keyed items exist and nothing is loading
                // or failed.
                if (itemKeys.isEmpty() && !state.loading && !state.loadingMore && state.error == null) {
                    Text("暂无视频", color = BiliColors.textMuted, fontSize = 14.sp)
                }
                if (!canRefresh) {
                    Text(
                        "缺少${label} ID，无法读取${label}视频",
                        color = BiliColors.accent,
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
