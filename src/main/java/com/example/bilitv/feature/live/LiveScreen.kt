/*
 * Renders a TV live-room browser: one or two rows of area chips, a header with status lines, and a
 * lazy grid of room cards that ends in a full-width footer. State flows one way from
 * LiveViewModel's uiState into the composables, and user input goes back as LiveAction dispatches.
 * Focus works through a per-route map of FocusRequesters, which grid cards fill while they are
 * composed, and through FocusMemoryStore, where room cards save under "live-rooms" and chips under
 * "live-controls". Two effects restore focus: one serves a requested first-room focus, and the
 * other replays the saved room position once the grid has laid out the current list.
 */
package com.example.bilitv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.model.LiveRoom
import com.example.bilitv.core.model.LiveRoomListSource
import com.example.bilitv.core.ui.BiliAsyncImage
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.adaptiveVideoGridCells
import com.example.bilitv.core.ui.rememberManualAppendFocus
import com.example.bilitv.core.ui.requestFocusWhenAvailable
import com.example.bilitv.core.ui.restoreFocusScroll
import com.example.bilitv.core.ui.tvFocusable
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun LiveScreen(
    viewModel: LiveViewModel = hiltViewModel(),
    refreshNonce: Int = 0,
    onNavigate: (String) -> Unit = {},
) {
    val state by viewModel.uiState.collectAsState()
    val accountKey = state.accountKey
    // The route joins account, area and sub-area, so each combination has its own scroll state,
    // requester map, restore flag and focus-memory entry, e.g. "live-list:a:2:5".
    val route = "live-list:$accountKey:${state.selectedAreaId}:${state.selectedSubAreaId}"
    // key(route) drops the old grid state when the route changes, so a new area starts at the top
    // instead of keeping the previous area's offset.
    val listState = key(route) { rememberLazyGridState() }
    // Maps focus keys such as "room:42" to the requesters of the cards that are composed now; the
    // cards' DisposableEffects below add and remove the entries.
    val requesters = remember(route) {
        mutableStateMapOf<String, FocusRequester>()
    }
    val roomFocusKeys = state.rooms.map { "room:${it.roomId}" }
    // Set after the first restore for this route; in touch mode it stops later list changes from
    // moving the scroll position again.
    var initialScrollRestored by remember(route) {
        mutableStateOf(false)
    }
    // Scrolls an appended item into view, waits one frame, then focuses it once its requester exists.
    val appendFocus = remember<suspend (String, Int) -> Unit>(listState, requesters) {
        { focusKey, index ->
            listState.scrollToItem(index)
            // One frame lets the grid compose the item at its new position, so its
            // DisposableEffect can register the requester before it is looked up.
            withFrameNanos { }
            requesters.requestFocusWhenAvailable(focusKey)
        }
    }
    val focus = rememberManualAppendFocus(
        route,
        roomFocusKeys,
        state.loadingMore,
        appendFocus,
    )
    val inputModeManager = LocalInputModeManager.current
    // The +1 counts the footer item, so a match with the grid's totalItemsCount shows that the
    // grid reflects the current rooms; rememberUpdatedState lets the suspended restore effect read
    // the latest value.
    val currentGridItemCount by rememberUpdatedState(state.rooms.size + 1)
    // Read by the restore effect after it resumes, so it sees the room ids current at that moment
    // rather than those at launch.
    val roomKeys by rememberUpdatedState(state.rooms.map { it.roomId })
    // The Unit key never changes, so Enter is dispatched once each time this screen enters
    // composition.
    LaunchedEffect(Unit) { viewModel.dispatch(LiveAction.Enter) }
    // The default 0 triggers nothing; each new positive nonce dispatches exactly one Refresh.
    LaunchedEffect(refreshNonce) {
        if (refreshNonce > 0) viewModel.dispatch(LiveAction.Refresh)
    }
    Column(Modifier.fillMaxSize()) {
        LiveAreaBar(
            items = state.areas,
            selected = state.selectedArea,
            onSelect = { viewModel.dispatch(LiveAction.AreaSelected(it)) },
            onFocused = { saveAreaFocus(route, "parent:$it") },
        )
        // The second chip row appears only when state carries sub-areas.
        if (state.subAreas.isNotEmpty()) {
            LiveAreaBar(
                items = state.subAreas,
                selected = state.selectedSubArea,
                onSelect = { viewModel.dispatch(LiveAction.SubAreaSelected(it)) },
                label = "子分类",
                onFocused = { saveAreaFocus(route, "child:$it") },
            )
        }

        // With no area id the header shows the recommendation title; otherwise it reads "area ·
        // sub-area".
        val header = when (state.selectedAreaId) {
            null -> "直播中心 · 推荐"
            else -> "${state.selectedArea} · ${state.selectedSubArea}"
        }
        Text(
            text = header,
            color = BiliColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        state.catalogWarning?.let { warning ->
            Text(
                text = warning,
                color = BiliColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // Shown only for AREA_PAGE lists with a known total, and it compares loaded rooms with
        // that total.
        if (state.source == LiveRoomListSource.AREA_PAGE && state.totalCount != null) {
            Text(
                text = "已显示 ${state.rooms.size} 个房间 · 当前分区 ${state.totalCount} 个（数量随直播变化）",
                color = BiliColors.textTertiary,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        LazyVerticalGrid(
            columns = adaptiveVideoGridCells(),
            state = listState,
            modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are keyed by roomId, so cards keep their state across appends; room ids must
            // be unique because lazy-grid keys must be.
            itemsIndexed(state.rooms, key = { _, room -> room.roomId }) { index, room ->
                val focusKey = "room:${room.roomId}"
                val requester = remember(focusKey) { FocusRequester() }
                // Because a card removes its entry on dispose, a card outside composition has no
                // requester, which is why both focus effects wait for visibility and a map entry.
                DisposableEffect(focusKey, requester) {
                    requesters[focusKey] = requester
                    onDispose { requesters.remove(focusKey) }
                }

                LiveRoomCard(
                    room = room,
                    modifier = Modifier
                        .focusRequester(requester)
                        .onFocusChanged(liveFocusChange(route, room, index, listState)),
                    onClick = liveOpenRoom(viewModel, room, onNavigate, route, index, listState),
                )
            }
            // The footer spans every column of its row and is the one extra item that
            // currentGridItemCount counts.
            item(key = "live-footer", span = { GridItemSpan(maxLineSpan) }) {
                LiveFooter(state, route, focus, roomFocusKeys, viewModel)
            }
        }
    }

    // Runs whenever the view model sets a room id it wants focused at the top of a fresh list.
    LaunchedEffect(state.firstRoomFocus) {
        val targetRoomId = state.firstRoomFocus ?: return@LaunchedEffect
        val firstRoom = state.rooms.firstOrNull()
        // Acts only when that id is still the first room; otherwise nothing is dispatched and the
        // restore effect below keeps returning early while firstRoomFocus is set.
        if (firstRoom != null && firstRoom.roomId == targetRoomId) {
            listState.scrollToItem(0, 0)
            // Waits at most 3 seconds for the card to be laid out and registered; on timeout the
            // requester is null, no focus moves, and the request is still marked done.
            val requester = withTimeoutOrNull(3_000) {
                snapshotFlow {
                    if (listState.layoutInfo.visibleItemsInfo.any { it.key == targetRoomId }) {
                        requesters["room:$targetRoomId"]
                    } else {
                        null
                    }
                }.filterNotNull().first()
            }
            if (inputModeManager.inputMode == InputMode.Keyboard && requester != null) {
                requester.requestFocus()
            }
            // Counts as the route's restore, so touch mode won't scroll again to a saved position
            // afterwards.
            initialScrollRestored = true
            viewModel.dispatch(LiveAction.FirstRoomFocusDone)
        }
    }
    // Reruns when the route, the content revision, the loading flag or list emptiness changes.
    LaunchedEffect(
        route,
        state.contentRevision,
        state.loading,
        state.rooms.isNotEmpty(),
    ) {
        // While firstRoomFocus is pending, that effect owns the scroll and focus.
        if (state.loading || state.rooms.isEmpty()) return@LaunchedEffect
        if (state.firstRoomFocus != null) return@LaunchedEffect
        // Suspends until the grid count equals rooms + 1, e.g. 30 rooms give 31 items, so the
        // indices below refer to the new list.
        snapshotFlow { listState.layoutInfo.totalItemsCount == currentGridItemCount }
            .first { it }
        val allKeys = roomKeys
        if (allKeys.isEmpty()) return@LaunchedEffect
        val keyboardMode = inputModeManager.inputMode == InputMode.Keyboard
        // Touch mode restores once per route; keyboard mode restores on every run so focus lands
        // back on a card.
        if (!keyboardMode && initialScrollRestored) return@LaunchedEffect
        initialScrollRestored = true
        val target = FocusMemoryStore.get(route) ?: return@LaunchedEffect
        // Entries written by saveAreaFocus use "live-controls", so a remembered chip leaves the
        // grid scroll untouched.
        if (target.sectionId != "live-rooms") return@LaunchedEffect
        // The saved room id wins, then the saved index clamped, then 0; e.g. id 123 now absent,
        // index 40 and 25 rooms give index 24.
        val targetIndex = allKeys.indexOfFirst { it.toString() == target.itemId }.takeIf { it >= 0 }
            ?: target.index?.coerceIn(0, allKeys.lastIndex)
            ?: 0
        val targetRoomId = allKeys[targetIndex]
        // The anchor is clamped to the last room index, so the footer is never used as the scroll
        // anchor.
        listState.restoreFocusScroll(
            target.scrollAnchorIndex?.coerceIn(0, allKeys.lastIndex),
            target.scrollAnchorOffsetPx,
            targetIndex,
            targetRoomId,
        )
        if (!keyboardMode) return@LaunchedEffect
        // Waits with no timeout until either the input leaves keyboard mode or the target card is
        // visible and registered; the mode is checked again before focusing.
        val result = snapshotFlow {
            val keyboard = inputModeManager.inputMode == InputMode.Keyboard
            val requester = if (keyboard && listState.layoutInfo.visibleItemsInfo.any { it.key == targetRoomId }) {
                requesters["room:$targetRoomId"]
            } else {
                null
            }
            keyboard to requester
        }.first { (keyboard, requester) -> !keyboard || requester != null }
        if (result.first && inputModeManager.inputMode == InputMode.Keyboard) result.second?.requestFocus()
    }
}

/**
 * Records the room's id and index with the grid's first visible item and its offset, so a restore
 * can first put the viewport back and then find the card.
 */
internal fun saveRoom(route: String, room: LiveRoom, index: Int, grid: LazyGridState) {
    FocusMemoryStore.save(
        FocusMemory(
            route = route,
            sectionId = "live-rooms",
            itemId = room.roomId.toString(),
            index = index,
            savedAtEpochMs = System.currentTimeMillis(),
            scrollAnchorIndex = grid.firstVisibleItemIndex,
            scrollAnchorOffsetPx = grid.firstVisibleItemScrollOffset,
        ),
    )
}

/**
 * The footer chip's scope ("more", "retry" or "refresh") is kept with the area chips, under
 * "live-controls", so the room restore never picks it up.
 */
internal fun liveScreenSaveAction(route: String, scope: String) = saveAreaFocus(route, "footer:$scope")

/**
 * index is null and values carry a "parent:", "child:" or "footer:" prefix, so these entries never
 * match the room restore path.
 */
private fun saveAreaFocus(route: String, value: String) {
    FocusMemoryStore.save(
        FocusMemory(
            route = route,
            sectionId = "live-controls",
            itemId = value,
            index = null,
            savedAtEpochMs = System.currentTimeMillis(),
        ),
    )
}

@Composable
private fun LiveAreaBar(
    items: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onFocused: (String) -> Unit,
    label: String? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(BiliColors.surfaceDeep).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (label != null) {
            Text(label, color = BiliColors.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp))
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
            // Chip text is its own key, so area names in one list must be unique; the selected one
            // is marked with a "● " prefix.
            items(items, key = { it }) { item ->
                LiveActionChip(if (item == selected) "● $item" else item, {
                    onFocused(item)
                }) { onSelect(item) }
            }
        }
    }
}

@Composable
internal fun LiveActionChip(label: String, onFocus: () -> Unit, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Text(
        text = label,
        color = BiliColors.textPrimary,
        fontSize = 14.sp,
        modifier = Modifier
            .onFocusChanged {
                // Fires only on gaining focus, so losing focus saves nothing.
                if (it.isFocused) {
                    onFocus()
                }
            }
            .tvFocusable(interaction, onClick)
            .background(BiliColors.cardRaised, RoundedCornerShape(8.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
    )
}

@Composable
internal fun LiveRoomCard(room: LiveRoom, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Remembered per roomId, so a reused slot showing another room starts with a fresh interaction
    // source.
    val interaction = remember(room.roomId) { MutableInteractionSource() }
    Column(
        modifier = modifier
            .tvFocusable(interaction, onClick, scaleOnFocus = true)
            .background(BiliColors.card)
            .padding(8.dp),
    ) {
        // BoxWithConstraints supplies the box's maxWidth, which is passed to BiliAsyncImage along
        // with the crop scale.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(4.dp))
                .background(BiliColors.cardRaised),
            contentAlignment = Alignment.Center,
        ) {
            // A blank cover URL skips the image and leaves the raised background showing.
            if (room.coverUrl.isNotBlank()) {
                BiliAsyncImage(
                    room.coverUrl,
                    room.title,
                    Modifier.fillMaxSize(),
                    ContentScale.Crop,
                    this.maxWidth,
                )
            }
            // Declared after the image, so the badge draws on top of it in the top-start corner.
            Text(
                text = "LIVE",
                color = Color.White,
                fontSize = 10.sp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .background(Color(0xE6FF4D4F))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = room.title,
            color = BiliColors.textPrimary,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Spacer(Modifier.height(4.dp))
        // The owner name takes the leftover width and ellipsizes, so the viewer count always shows
        // in full.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
            Text(
                text = room.ownerName,
                color = BiliColors.textSecondary,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "${room.onlineCount}人观看",
                color = BiliColors.textTertiary,
                fontSize = 11.sp,
            )
        }
    }
}
