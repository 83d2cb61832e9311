/*
 * Renders the "mine" screen: a user header or login prompt, a row of tabs, an optional row of
 * favorite folders, and a grid of video cards, all driven by `MineViewModel.uiState`. On first
 * composition it may set an initial type, dispatches `Enter`, and one frame later requests focus
 * on the requester handed to the tab row. The grid's first visible index and offset are written to
 * `FocusMemoryStore` through `saveMineViewport` when the grid state is disposed. A restore effect
 * reads that memory back once the laid-out item count matches the expected count, scrolls, and in
 * keyboard mode focuses the remembered card. `TabChip` is the focusable pill used for tabs and for
 * the load-more and retry actions.
 */
package com.example.bilitv.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.adaptiveVideoGridCells
import com.example.bilitv.core.ui.rememberManualAppendFocus
import com.example.bilitv.core.ui.requestFocusWhenAvailable
import com.example.bilitv.core.ui.restoreFocusScroll
import com.example.bilitv.core.ui.tvFocusable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * `type`, if not blank, is applied once before `Enter`. Each change of `refreshNonce` to a
 * positive value forces a refresh. `onVideoClick` also receives the string "login" when the login
 * prompt is clicked.
 */
@Composable
fun MineScreen(
    type: String = "",
    viewModel: MineViewModel = hiltViewModel(),
    refreshNonce: Int = 0,
    onVideoClick: (String) -> Unit = {},
) {
    // The `State` holder itself is kept because it is passed to the item content builders below,
    // while `state` is its delegated value for direct reads here.
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState
    // Everything keyed on `focusRoute` is recreated when it changes: the grid state, the requester
    // map and `hasRestoredPosition`.
    val focusRoute = mineFocusRoute(state)
    // Wrapping `rememberLazyGridState` in `key` gives each route its own grid state starting at
    // the top. The restore effect then moves it to the saved position.
    val gridState = key(focusRoute) { rememberLazyGridState() }
    // Maps a card's focus key to its `FocusRequester`. The restore effect waits until the target
    // key has an entry here before requesting focus, and the append callback looks requesters up
    // the same way.
    val focusRequesters = remember(focusRoute) { mutableStateMapOf<String, FocusRequester>() }
    val inputModeManager = LocalInputModeManager.current
    // Recomputed on every recomposition in the same order as `state.items`. The grid uses these
    // same strings as item keys, so plan keys and visible item keys can be compared directly.
    val keys = state.items.map { mineFocusKey(it) }
    // The callback scrolls the grid to the given index, then waits one frame so that item can
    // compose and register its requester, and only then asks for focus by key.
    val appendFocus = rememberManualAppendFocus(focusRoute, keys, state.loadingMore) { focusKey, index ->
        gridState.scrollToItem(index)
        withFrameNanos { }
        requestFocusWhenAvailable(focusRequesters, focusKey)
    }
    // Wrapped in `rememberUpdatedState` so the restore effect's `snapshotFlow` reads the latest
    // expected count without the effect being restarted.
    val expectedGridItemCount by rememberUpdatedState(mineGridItemCount(state))
    // Reset when the route or `contentRevision` changes, so each new content revision gets exactly
    // one restore pass.
    var restored by remember(focusRoute, state.contentRevision) { mutableStateOf(false) }
    // Reset only per route. After the first restore on a route, later passes in non-keyboard mode
    // first save the current viewport.
    var hasRestoredPosition by remember(focusRoute) { mutableStateOf(false) }
    // Remembered without keys so the same requester survives state changes and stays attached to
    // the tab row.
    val initialTabRequester = remember { FocusRequester() }

    // Runs once per entry into composition. `requestFocus` throws if the requester is not yet
    // attached, hence the frame wait and `runCatching`.
    LaunchedEffect(Unit) {
        // 延迟一帧确保布局完成后再请求首个标签焦点
        withFrameNanos { }
        runCatching { initialTabRequester.requestFocus() }
    }

    // Favorites are identified by the selected folder id, and other tabs by the tab's `type`.
    // `saveMineViewport` only uses this when no memory exists yet for the route.
    val sectionId = if (state.selectedTab == MineTab.Favorites) {
        state.selectedFavoriteFolderId.toString()
    } else {
        state.selectedTab.type
    }
    // Fires when the route or grid state changes or the screen leaves composition. It records the
    // viewport the user left behind.
    DisposableEffect(focusRoute, gridState) {
        onDispose {
            saveMineViewport(
                focusRoute,
                sectionId,
                gridState.firstVisibleItemIndex,
                gridState.firstVisibleItemScrollOffset,
            )
        }
    }

    // `setInitialType` must come before `Enter` so the first load sees the requested tab.
    LaunchedEffect(Unit) {
        if (type.isNotBlank()) {
            viewModel.setInitialType(type)
        }
        viewModel.dispatch(MineAction.Enter)
    }
    // The default of 0 is skipped. Only a change in value restarts the effect, so dispatching the
    // same nonce twice does not refresh twice.
    LaunchedEffect(refreshNonce) {
        if (refreshNonce > 0) {
            viewModel.dispatch(MineAction.Refresh)
        }
    }

    // 焦点恢复：等网格项数量与预期一致后，按记忆的计划滚动并在键盘模式下请求目标焦点
    LaunchedEffect(focusRoute, state.contentRevision, keys.isNotEmpty()) {
        // `keys.isNotEmpty()` is an effect key, so the effect restarts when items first arrive.
        // This guard then exits while the list is still empty or the restore is already done.
        if (restored || keys.isEmpty()) return@LaunchedEffect
        // Waits until the laid-out grid holds exactly `mineGridItemCount(state)` entries. That way
        // the plan's indices refer to the items actually composed, not to a stale or partial
        // layout.
        snapshotFlow {
            gridState.layoutInfo.totalItemsCount == expectedGridItemCount
        }.first { it }

        val keyboard = inputModeManager.inputMode == InputMode.Keyboard
        // In touch mode after an earlier restore, the position the user scrolled to is saved
        // first, so the plan built next reflects it rather than older memory.
        if (!keyboard && hasRestoredPosition) {
            saveMineViewport(
                focusRoute,
                sectionId,
                gridState.firstVisibleItemIndex,
                gridState.firstVisibleItemScrollOffset,
            )
        }
        // A null plan means there is nothing to restore. The pass is still marked done so it is
        // not retried for this revision.
        val plan = mineFocusRestorePlan(focusRoute, keys, FocusMemoryStore.get(focusRoute), keyboard)
        if (plan == null) {
            restored = true
            hasRestoredPosition = true
            return@LaunchedEffect
        }
        // No target key: only the scroll anchor is restored, and no focus is requested.
        if (plan.targetKey == null) {
            gridState.scrollToItem(plan.anchorIndex, plan.anchorOffsetPx)
            restored = true
            hasRestoredPosition = true
            return@LaunchedEffect
        }
        restoreFocusScroll(gridState, plan.anchorIndex, plan.anchorOffsetPx, plan.targetIndex, plan.targetKey)
        // Completes as soon as input leaves keyboard mode, or when the target card is both visible
        // and has registered a requester. This avoids requesting focus on an item that is not
        // composed.
        val ready = snapshotFlow {
            val keyboardNow = inputModeManager.inputMode == InputMode.Keyboard
            val visible = gridState.layoutInfo.visibleItemsInfo.any { it.key == plan.targetKey }
            keyboardNow to if (visible) focusRequesters[plan.targetKey] else null
        }.first { (keyboardNow, requester) -> !keyboardNow || requester != null }
        // Keyboard mode is checked again at this point, so a switch to touch during the wait
        // leaves focus untouched.
        if (ready.first && inputModeManager.inputMode == InputMode.Keyboard) {
            ready.second?.requestFocus()
        }
        // Set on both the focused and the unfocused outcome, so the restore never loops.
        restored = true
        hasRestoredPosition = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        if (state.isLoggedIn) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(BiliColors.cardRaised),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fixed placeholder letter; no avatar image is loaded here.
                    Text("U", color = BiliColors.textSecondary, fontSize = 18.sp)
                }
                Text(
                    text = state.userName ?: "用户",
                    color = BiliColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("尚未登录", color = BiliColors.textSecondary, fontSize = 16.sp)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "点击登录",
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(BiliColors.cardRaised)
                        .clickable {
                            // Login is dispatched to the view model and also reported through
                            // `onVideoClick` with the "login" string, so the caller can react.
                            viewModel.dispatch(MineAction.Login)
                            onVideoClick("login")
                        }
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    color = BiliColors.accentPink,
                    fontSize = 14.sp,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // `MineTabContent` returns item content that is invoked with this `LazyItemScope` and the
        // tab index. `initialTabRequester` goes into it so the start-up focus request has a
        // target.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(MineTab.entries.size) { index ->
                MineTabContent(MineTab.entries, viewModel, initialTabRequester, uiState)(this, index)
            }
        }
        Spacer(Modifier.height(16.dp))
        // Shown only on the Favorites tab when folders exist. It is keyed by folder id so each
        // chip keeps its identity if the list changes.
        if (state.selectedTab == MineTab.Favorites && state.favoriteFolders.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.favoriteFolders.size, key = { state.favoriteFolders[it].id }) { index ->
                    MineFavoriteContent(state.favoriteFolders, viewModel, uiState)(this, index)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        if (state.selectedTab == MineTab.Favorites) {
            Text("此处仅显示收藏夹中的视频稿件", color = BiliColors.textTertiary, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
        }
        if (state.selectedTab == MineTab.Likes) {
            Text("仅显示平台返回的最近点赞视频", color = BiliColors.textTertiary, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
        }
        // 0 means nothing has loaded yet. Otherwise the load time is shown as hours and minutes in
        // the device locale.
        if (state.lastLoadedAtEpochMs > 0L) {
            Text(
                text = "数据更新于 " + SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(Date(state.lastLoadedAtEpochMs)),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = BiliColors.textTertiary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(4.dp))
        }
        when {
            // Branch order decides precedence: the full-screen loading text wins, then the login
            // prompt, then the empty state. The grid appears only when logged in with items and
            // not in that initial loading state.
            state.loading && state.items.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("加载中...", color = BiliColors.accentPink, fontSize = 16.sp)
                }
            }
            !state.isLoggedIn -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("请先登录查看内容", color = BiliColors.textTertiary, fontSize = 14.sp)
                }
            }
            state.items.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // An error message takes priority over the generic empty-state text.
                        Text(
                            text = state.error ?: if (state.hasMore) "当前页暂无视频，可继续加载" else "暂无内容",
                            color = BiliColors.textTertiary,
                            fontSize = 14.sp,
                        )
                        // Label priority is loading, then error, then plain load-more. The click
                        // passes the pre-append keys to `appendFocus` before `LoadMore`, the same
                        // as in the grid footer.
                        if (state.hasMore || state.loadingMore) {
                            Spacer(Modifier.height(12.dp))
                            TabChip(
                                label = when {
                                    state.loadingMore -> "正在加载…"
                                    state.error != null -> "重试当前页"
                                    else -> "加载更多"
                                },
                                selected = false,
                                onClick = {
                                    appendFocus.request(keys)
                                    viewModel.dispatch(MineAction.LoadMore)
                                },
                            )
                        } else if (state.isLoggedIn && state.error != null && state.error != "暂无内容") {
                            // Offers a full refresh when nothing more can be paged. It is skipped
                            // when the error is just the "暂无内容" text.
                            Spacer(Modifier.height(12.dp))
                            TabChip(
                                label = "按确认重试",
                                selected = false,
                                onClick = { viewModel.dispatch(MineAction.Refresh) },
                            )
                        }
                    }
                }
            }
            else -> LazyVerticalGrid(
                columns = adaptiveVideoGridCells(),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are keyed by `mineFocusKey`, the same key the restore plan targets and the
                // visibility check compares against.
                itemsIndexed(
                    items = state.items,
                    key = { _, card -> mineFocusKey(card) },
                ) { index, _ ->
                    MineGridItemContent(state.items, focusRoute, focusRequesters, uiState, gridState, sectionId, onVideoClick)(this, index)
                }
                // Inline loading footer spanning the full row while existing items stay visible.
                if (state.loading && state.items.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("加载中...", color = BiliColors.accentPink, fontSize = 14.sp)
                        }
                    }
                }
                // Chosen by the error message prefix "刷新失败", so the refresh-failure row depends on
                // the exact wording produced elsewhere.
                if (state.error?.startsWith("刷新失败") == true) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(state.error.orEmpty(), color = BiliColors.textTertiary, fontSize = 14.sp)
                            TabChip(
                                label = "按确认重试",
                                selected = false,
                                onClick = { viewModel.dispatch(MineAction.Refresh) },
                            )
                        }
                    }
                }
                // The footer stays available after an append failure (prefix "追加加载失败") even if
                // `hasMore` is false, so the page can be retried.
                if (state.hasMore || state.loadingMore || state.error?.startsWith("追加加载失败") == true) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            TabChip(
                                label = when {
                                    state.loadingMore -> "正在加载…"
                                    state.error != null -> "重试当前页"
                                    else -> "加载更多"
                                },
                                selected = false,
                                onClick = {
                                    appendFocus.request(keys)
                                    viewModel.dispatch(MineAction.LoadMore)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Merges into any existing memory for the route, keeping its item and index and replacing only the
 * scroll anchor and timestamp. For example, memory with `itemId` "a" and `index` 5, saved with
 * `index`=12 and `offsetPx`=40, keeps "a" and 5 and gains anchor 12/40. `sectionId` is used only
 * when creating new memory.
 */
internal fun saveMineViewport(route: String, sectionId: String, index: Int, offsetPx: Int) {
    val memory = FocusMemoryStore.get(route) ?: FocusMemory(
        route = route,
        sectionId = sectionId,
        itemId = null,
        index = null,
        savedAtEpochMs = System.currentTimeMillis(),
    )
    FocusMemoryStore.save(
        memory.copy(
            savedAtEpochMs = System.currentTimeMillis(),
            scrollAnchorIndex = index,
            scrollAnchorOffsetPx = offsetPx,
        )
    )
}

/**
 * The optional `focusRequester` is attached before `tvFocusable`, so callers can move focus to
 * this chip programmatically. Selection changes the background, the text color and the weight.
 */
@Composable
internal fun TabChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    // Remembered so the same interaction source is handed to `tvFocusable` on every recomposition.
    val source = remember { MutableInteractionSource() }
    Text(
        text = label,
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) BiliColors.cardFocused else BiliColors.cardRaised)
            .tvFocusable(interactionSource = source, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = if (selected) BiliColors.accentPink else BiliColors.textSecondary,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}
