/*
 * Renders a creator's space page: a top row with back and refresh chips, then one lazy grid
 * holding a full-width profile header, the video cards or the collection cards for the selected
 * tab, and a full-width status footer. UI state comes from the view model, and every user action
 * goes back through dispatch. Focus is remembered per route key. Video cards save their key, index
 * and scroll anchor to FocusMemoryStore when focused and register their FocusRequester in a shared
 * snapshot map. RestoreCreatorGridFocus reads that memory back, scrolls, and requests focus once
 * the target is visible. Paging is driven by watching the last visible grid index, and manual
 * appends move focus to the first new item.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.model.CreatorCollection
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.model.CreatorVideoOrder
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.BiliAsyncImage
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.adaptiveVideoGridCells
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.rememberManualAppendFocus
import com.example.bilitv.core.ui.requestFocusWhenAvailable
import com.example.bilitv.core.ui.restoreFocusScroll
import com.example.bilitv.core.ui.tvFocusable
import com.example.bilitv.core.ui.videoCardDetailRoute
import com.example.bilitv.core.ui.VideoGridCard
import kotlinx.coroutines.flow.first

/**
 * UP 主空间页：资料头部、投稿/合集网格，以及按路由记忆和恢复焦点。
 */
@Composable
fun UpSpaceScreen(
    ownerMid: Long,
    uname: String = "",
    face: String = "",
    signature: String = "",
    fans: Long = -1L,
    videoCount: Long = -1L,
    onNavigate: (String) -> Unit = {},
    onBack: () -> Unit = {},
    model: UpSpaceViewModel = hiltViewModel()
) {
    // State from the view model is used only when its mid matches ownerMid. For example, right
    // after navigating from mid 1 to mid 2, the old mid-1 state is replaced by a fresh loading
    // state, so the previous creator's items never render under the new mid.
    val rawState by model.uiState.collectAsState()
    val state = rawState.takeIf { it.mid == ownerMid } ?: UpSpaceUiState(mid = ownerMid, loading = true)
    // Keyed on ownerMid, so Enter is dispatched once per creator and not again on ordinary
    // recomposition.
    LaunchedEffect(ownerMid) { model.dispatch(UpSpaceAction.Enter(ownerMid)) }

    // 每个 mid 使用独立的网格状态与焦点表
    key(ownerMid) {
        UpSpaceContent(
            state = state,
            name = uname,
            faceUrl = face,
            description = signature,
            followerCount = fans,
            videoCount = videoCount,
            dispatch = model::dispatch,
            onNavigate = onNavigate,
            onBack = onBack
        )
    }
}

@Composable
private fun UpSpaceContent(
    state: UpSpaceUiState,
    name: String,
    faceUrl: String,
    description: String,
    followerCount: Long,
    videoCount: Long,
    dispatch: (UpSpaceAction) -> Unit,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit
) {
    // Shared by card registration, focus restoration and manual-append focus. Entries are keyed by
    // the same normalized item keys used as lazy-grid keys.
    val focusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // The two tabs keep separate grid states, so switching tabs preserves each tab's own scroll
    // position.
    val videoGridState = rememberLazyGridState()
    val collectionsGridState = rememberLazyGridState()
    val gridState = if (state.tab == UpSpaceTab.VIDEOS) videoGridState else collectionsGridState
    // The video route includes the sort order, so each order has its own focus memory. For
    // example, "up-space:42:videos:LATEST" and "up-space:42:videos:MOST_PLAYED" are stored
    // separately.
    val routeKey = if (state.tab == UpSpaceTab.VIDEOS) {
        "up-space:${state.mid}:videos:${state.order.name}"
    } else {
        "up-space:${state.mid}:collections"
    }
    // Keys of the active tab in display order. The grid index of key i is i + 1, because the
    // header item occupies index 0.
    val normalizedKeys = if (state.tab == UpSpaceTab.VIDEOS) {
        state.items.mapNotNull(::upSpaceVideoKey)
    } else {
        state.collections.map { creatorCollectionKey(it.key) }
    }
    // The values below select the active tab's copy of each paging flag, so the effects and the
    // footer react only to the visible tab.
    val contentRevision = if (state.tab == UpSpaceTab.VIDEOS) state.videoContentRevision else state.collectionsContentRevision
    val loading = if (state.tab == UpSpaceTab.VIDEOS) state.loading else state.collectionsLoading
    val loadingMore = if (state.tab == UpSpaceTab.VIDEOS) state.loadingMore else state.collectionsLoadingMore
    val hasMore = if (state.tab == UpSpaceTab.VIDEOS) state.hasMore else state.collectionsHasMore
    val error = if (state.tab == UpSpaceTab.VIDEOS) state.error else state.collectionsError
    val manualLoadRequired = if (state.tab == UpSpaceTab.VIDEOS) state.manualLoadMoreRequired else state.collectionsManualLoadMoreRequired
    RestoreCreatorGridFocus(
        route = routeKey,
        keys = normalizedKeys,
        gridState = gridState,
        requesters = focusRequesters,
        repairRevision = contentRevision,
        legacyRoute = if (state.tab == UpSpaceTab.VIDEOS && state.order == CreatorVideoOrder.LATEST) {
            "up-space:${state.mid}"
        } else {
            null
        }
    )
    // When a manual load adds an item, the grid scrolls to index + 1 to skip the header. It then
    // waits one frame so the item is composed and has registered its requester, and only then
    // requests focus.
    val manualAppendFocus = rememberManualAppendFocus(
        route = routeKey,
        keys = normalizedKeys,
        isLoading = loadingMore,
        onNewItem = { key, index ->
            gridState.scrollToItem(index + 1)
            withFrameNanos { }
            focusRequesters.requestFocusWhenAvailable(key)
        }
    )

    // Restarts whenever a gate below changes. It takes normalizedKeys.isNotEmpty() rather than the
    // list itself, so appended pages do not restart the collection by themselves.
    LaunchedEffect(
        routeKey,
        normalizedKeys.isNotEmpty(),
        loading,
        loadingMore,
        hasMore,
        error,
        manualLoadRequired
    ) {
        // Auto-loading runs only when there is content, nothing is loading, more pages exist,
        // there is no error, and manual loading is not required.
        if (normalizedKeys.isEmpty() || loading || loadingMore || !hasMore || error != null || manualLoadRequired) return@LaunchedEffect
        // snapshotFlow emits only when the last visible index changes. Each change goes to
        // LoadMoreCollector together with the grid state and dispatch.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect(LoadMoreCollector<Unit>(gridState, dispatch))
    }

    Column(modifier = Modifier.fillMaxSize().background(BiliColors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CreatorActionChip(
                label = "返回",
                selected = false,
                onClick = onBack
            )
            Text(
                "UP 主空间",
                color = BiliColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The label follows the active tab's loading flag, while the action always dispatches
            // Refresh.
            CreatorActionChip(
                label = if (loading) "刷新中…" else "刷新",
                selected = false,
                onClick = { dispatch(UpSpaceAction.Refresh) }
            )
        }

        // weight(1f) gives the grid all the height left under the top row.
        LazyVerticalGrid(
            columns = adaptiveVideoGridCells(),
            state = gridState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            // The header spans the full row and is always item 0. This is why focus code adds 1 to
            // content indices.
            item(span = { GridItemSpan(maxLineSpan) }, key = "header") {
                with(CreatorHeaderItem(state, name, faceUrl, description, followerCount, videoCount, dispatch)) { Content() }
            }
            if (state.tab == UpSpaceTab.VIDEOS) {
                creatorVideoItems(
                    videos = state.items,
                    gridState = videoGridState,
                    route = routeKey,
                    requesters = focusRequesters,
                    onNavigate = onNavigate
                )
            } else {
                // Lazy keys come from creatorCollectionKey, the same function used to build
                // normalizedKeys, so restored keys match the keys the grid lays out.
                val collections = state.collections
                items(
                    count = collections.size,
                    key = { creatorCollectionKey(collections[it].key) },
                    contentType = { null }
                ) { index ->
                    CreatorCollectionGridItem(
                        items = collections,
                        route = routeKey,
                        requesters = focusRequesters,
                        gridState = collectionsGridState,
                        state = state,
                        onNavigate = onNavigate
                    )(this, index)
                }
            }
            // The status footer is the last grid item and spans the full row.
            item(span = { GridItemSpan(maxLineSpan) }, key = "status") {
                with(
                    CreatorListStatusItem(
                        loading = loading,
                        loadingMore = loadingMore,
                        hasMore = hasMore,
                        error = error,
                        keys = normalizedKeys,
                        manual = manualLoadRequired,
                        state = state,
                        dispatch = dispatch,
                        appendFocus = manualAppendFocus
                    )
                ) { Content() }
            }
        }
    }
}

/**
 * Fields from a loaded profile take precedence over the navigation arguments one by one. The
 * arguments show only while the profile is null or lacks a field.
 */
@Composable
internal fun CreatorProfileHeader(
    state: UpSpaceUiState,
    name: String,
    faceUrl: String,
    description: String,
    followerCount: Long,
    videoCount: Long,
    dispatch: (UpSpaceAction) -> Unit
) {
    val profile = state.profile
    // When the profile exists, its name is used even if it is blank. The ifBlank below then shows
    // "UP 主 <mid>".
    val displayName = profile?.name ?: name
    val displayFace = profile?.faceUrl ?: faceUrl
    val displayDescription = profile?.description ?: description
    // 有资料时只用资料中的数值，否则退回到传入的非负参数
    val displayFollowers = if (profile != null) profile.followerCount else followerCount.takeIf { it >= 0 }
    val displayVideos = if (profile != null) profile.videoCount else videoCount.takeIf { it >= 0 }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank face URL falls back to the generic person icon at the same 56 dp size, so
            // the layout stays the same.
            if (displayFace.isNotBlank()) {
                BiliAsyncImage(
                    url = displayFace,
                    contentDescription = displayName,
                    modifier = Modifier.size(56.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                    targetWidth = 56.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    tint = BiliColors.textSecondary,
                    modifier = Modifier.size(56.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName.ifBlank { "UP 主 ${state.mid}" },
                    color = BiliColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Missing counts are dropped. For example, 1200 followers with no video count
                // shows "粉丝 1200", and both counts show "粉丝 1200 · 投稿 35".
                val statistics = listOfNotNull(
                    displayFollowers?.let { "粉丝 $it" },
                    displayVideos?.let { "投稿 $it" }
                )
                if (statistics.isNotEmpty()) {
                    Text(
                        statistics.joinToString(" · "),
                        color = BiliColors.textSecondary,
                        fontSize = 13.sp
                    )
                }
                Text("UID ${state.mid}", color = BiliColors.textTertiary, fontSize = 12.sp)
            }
        }
        if (displayDescription.isNotBlank()) {
            Text(
                text = displayDescription,
                color = BiliColors.textSecondary,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
        // This caption tells whether the header shows the passed-in summary or the loaded profile.
        Text(
            if (profile == null) "资料摘要" else "UP 主资料",
            color = BiliColors.textTertiary,
            fontSize = 11.sp
        )
        if (state.profileLoading) {
            Text("正在更新资料…", color = BiliColors.textTertiary, fontSize = 12.sp)
        }
        // A profile error shows alongside the header content and offers a retry that dispatches
        // RetryProfile.
        state.profileError?.let { profileError ->
            Text(profileError, color = BiliColors.brandRed, fontSize = 12.sp)
            CreatorActionChip("重试资料", false, { dispatch(UpSpaceAction.RetryProfile) })
        }
    }
}

@Composable
internal fun CreatorCollectionCard(
    collection: CreatorCollection,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The source is keyed on collection.key, so a composition slot reused for another collection
    // does not carry over its interaction state.
    val interaction = remember(collection.key) { MutableInteractionSource() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(BiliColors.card)
            .tvFocusable(interaction, onClick, cornerRadius = 10.dp)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // BoxWithConstraints supplies maxWidth as the image's target width. The fixed 16:9 box
        // keeps card height stable even when there is no cover.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(BiliColors.cardRaised)
        ) {
            if (collection.coverUrl.isNotBlank()) {
                BiliAsyncImage(
                    url = collection.coverUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    targetWidth = maxWidth
                )
            }
        }
        Text(collection.name, color = BiliColors.textPrimary, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
        // SEASON shows "合集", and every other kind shows "系列".
        Text(if (collection.key.kind == CreatorCollectionKind.SEASON) "合集" else "系列", color = BiliColors.textTertiary, fontSize = 12.sp)
        // A null or negative count hides the line entirely.
        collection.videoCount?.takeIf { it >= 0 }?.let {
            Text("$it 个视频", color = BiliColors.textSecondary, fontSize = 12.sp)
        }
        if (collection.description.isNotBlank()) {
            Text(
                collection.description,
                color = BiliColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The when is exhaustive over the enum, so adding an order value will not compile until it has a
 * label here.
 */
fun creatorOrderLabel(order: CreatorVideoOrder): String = when (order) {
    CreatorVideoOrder.LATEST -> "最新发布"
    CreatorVideoOrder.MOST_PLAYED -> "最多播放"
    CreatorVideoOrder.MOST_FAVORITED -> "最多收藏"
}

@Composable
fun CreatorActionChip(label: String, selected: Boolean = false, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    Text(
        label,
        color = if (selected) BiliColors.textPrimary else BiliColors.accentPink,
        fontSize = 14.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) BiliColors.accentPink else BiliColors.cardRaised)
            .tvFocusable(
                interactionSource = interactionSource,
                onClick = onClick,
                cornerRadius = 8.dp
            )
            .padding(horizontal = 16.dp, vertical = 10.dp)
    )
}

/**
 * Restores focus for one route once its keys exist. It picks a target key, waits for the grid to
 * lay it out, restores the scroll, then focuses it.
 */
@Composable
fun RestoreCreatorGridFocus(
    route: String,
    keys: List<String>,
    gridState: LazyGridState,
    requesters: SnapshotStateMap<String, FocusRequester>,
    repairRevision: Long,
    legacyRoute: String? = null
) {
    // Reruns when the route or the repair revision changes, or when the keys switch between empty
    // and non-empty. Plain appends do not rerun it.
    LaunchedEffect(route, repairRevision, keys.isNotEmpty()) {
        if (keys.isEmpty()) return@LaunchedEffect
        // The order-specific route is checked first, then the optional fallback route.
        val memory = FocusMemoryStore.get(route) ?: legacyRoute?.let(FocusMemoryStore::get)
        // A saved itemId still present wins. Otherwise the saved index is clamped, otherwise 0 is
        // used. For example, with keys [a, b, c] and memory itemId "x", index 7, "x" is missing, 7
        // clamps to 2, and the target is c.
        val index = memory?.itemId
            ?.let { saved -> keys.indexOf(saved).takeIf { it >= 0 } }
            ?: memory?.index?.coerceIn(0, keys.lastIndex)
            ?: 0
        val key = keys[index]
        // 等网格排入全部条目后再恢复滚动位置
        snapshotFlow { gridState.layoutInfo.totalItemsCount }.first { it >= keys.size }
        // fallbackIndex is index + 1 because the header sits at grid index 0.
        restoreFocusScroll(
            state = gridState,
            anchorIndex = memory?.scrollAnchorIndex,
            anchorOffsetPx = memory?.scrollAnchorOffsetPx ?: 0,
            fallbackIndex = index + 1,
            targetKey = key
        )
        // Focus is requested only after the target key appears among the visible items, so the
        // requester is likely registered.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.any { it.key == key } }
            .first { it }
        requesters.requestFocusWhenAvailable(key)
    }
}

/**
 * Publishes one item's requester under its key for as long as the item stays composed.
 */
@Composable
fun RegisterCreatorRequester(
    route: String,
    itemKey: String,
    requester: FocusRequester,
    requesters: SnapshotStateMap<String, FocusRequester>
) {
    DisposableEffect(route, itemKey, requester) {
        requesters[itemKey] = requester
        onDispose {
            // The entry is removed only if it still holds this exact requester. A newer
            // composition that registered under the same key is then not wiped out by the older
            // one's disposal.
            if (requesters[itemKey] === requester) requesters.remove(itemKey)
        }
    }
}

/**
 * Saves the item's key, its content index (without the header offset) and the grid's first visible
 * item and offset as the scroll anchor. RestoreCreatorGridFocus reads these later.
 */
fun saveCreatorFocus(route: String, key: String, index: Int, gridState: LazyGridState) {
    FocusMemoryStore.save(
        FocusMemory(
            route = route,
            sectionId = "creator-content",
            itemId = key,
            index = index,
            savedAtEpochMs = System.currentTimeMillis(),
            scrollAnchorIndex = gridState.firstVisibleItemIndex,
            scrollAnchorOffsetPx = gridState.firstVisibleItemScrollOffset
        )
    )
}

/**
 * Adds one grid item per video, keyed by upSpaceVideoKey. requireNotNull throws if a video yields
 * no key.
 */
fun LazyGridScope.creatorVideoItems(
    videos: List<VideoCard>,
    gridState: LazyGridState,
    route: String,
    requesters: SnapshotStateMap<String, FocusRequester>,
    onNavigate: (String) -> Unit
) {
    items(
        count = videos.size,
        key = { requireNotNull(upSpaceVideoKey(videos[it])) },
        contentType = { null }
    ) { index ->
        val video = videos[index]
        val itemId = requireNotNull(upSpaceVideoKey(video))
        // The requester is remembered per itemId, so it stays stable across recompositions, and
        // the DisposableEffect registration is not restarted.
        val itemRequester = remember(itemId) { FocusRequester() }
        RegisterCreatorRequester(route, itemId, itemRequester, requesters)
        // A long click opens the forced detail route. A plain click uses the card's own detail
        // route. When either route is null, that gesture does nothing.
        val detailRoute = video.videoCardDetailRoute()?.forceVideoDetailRoute()
        val onOpenDetail: (() -> Unit)? = detailRoute?.let { detail -> { onNavigate(detail) } }
        VideoGridCard(
            title = video.title,
            ownerName = video.ownerName,
            coverUrl = video.coverUrl,
            viewCount = video.viewCount,
            onClick = {
                video.videoCardDetailRoute()?.let(onNavigate)
            },
            modifier = Modifier
                .focusRequester(itemRequester)
                .onFocusChanged { focus ->
                    if (focus.isFocused) saveCreatorFocus(route, itemId, index, gridState)
                },
            publishedAtEpochSeconds = video.publishedAtEpochSeconds,
            duration = video.duration,
            onLongClick = onOpenDetail
        )
    }
}

/**
 * Shows exactly one state in priority order: loading, then error, then manual load, then empty,
 * then end of list. For example, with both an error and manualLoadRequired, only the error and its
 * retry chip appear.
 */
@Composable
fun CreatorListStatus(
    loading: Boolean,
    loadingMore: Boolean,
    manualLoadRequired: Boolean,
    error: String?,
    isEmpty: Boolean,
    hasMore: Boolean,
    emptyLabel: String,
    onRetry: () -> Unit,
    onMore: () -> Unit,
    onRefresh: () -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (loading || loadingMore) {
            Text("加载中…", color = BiliColors.accentPink)
        } else if (error != null) {
            Text(error, color = BiliColors.brandRed)
            CreatorActionChip("重试", false, onRetry)
        } else if (manualLoadRequired) {
            CreatorActionChip(
                label = if (hasMore) "继续加载后续页" else "继续加载",
                selected = false,
                onClick = onMore
            )
        } else if (isEmpty) {
            // The empty state offers a refresh instead of a retry because there is no error to
            // retry.
            Text(emptyLabel, color = BiliColors.textSecondary)
            CreatorActionChip("刷新", false, onRefresh)
        } else {
            Text("没有更多内容", color = BiliColors.textTertiary)
        }
    }
}
