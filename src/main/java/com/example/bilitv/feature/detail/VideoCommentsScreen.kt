/*
 * Renders the comment list for one video and the reply thread under one comment on a TV layout.
 * Both screens read a view model's state, replacing state that belongs to another id with a
 * loading placeholder, and dispatch an Enter action whenever the id changes. They then hand
 * everything to CommentsList. CommentsList draws a header, one card per comment and a status row,
 * and asks for the next page near the end. Opening replies saves the list position to
 * FocusMemoryStore under a route string, and RestoreCommentPosition reads it back when the list
 * shows that route again.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.CommentSort
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.model.VideoComment
import com.example.bilitv.core.ui.BiliAsyncImage
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.creatorSpaceRoute
import com.example.bilitv.core.ui.requestFocusWhenAvailable
import com.example.bilitv.core.ui.restoreFocusScroll
import com.example.bilitv.core.ui.tvFocusable
import com.example.bilitv.core.ui.videoCommentRepliesRoute
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Video-level comment list whose header holds the title, total count, sort chips and sort-switch
 * status; clicking a card opens that comment's replies when a replies route can be built.
 */
@Composable
fun VideoCommentsScreen(
    aid: Long,
    videoTitle: String = "",
    onNavigate: (String) -> Unit = {},
    onBack: () -> Unit = {},
    model: VideoCommentsViewModel = hiltViewModel(),
) {
    // State still tagged with an earlier aid is dropped, so the previous video's comments are
    // never shown while Enter for the new aid is handled.
    val state = model.uiState.collectAsState().value.takeIf { it.aid == aid } ?: VideoCommentsUiState(aid = aid, loading = true)
    LaunchedEffect(aid) { model.dispatch(VideoCommentsAction.Enter(aid)) }
    // Keying on aid discards the list state, focus requesters and restore flag that CommentsList
    // remembered for a previous video.
    key(aid) {
        // The sort name is part of the route, so each sort order has its own saved position, e.g.
        // aid 42 under HOT gives "video-comments:42:HOT".
        CommentsList(
            route = "video-comments:$aid:${state.sort.name}",
            title = "视频评论",
            items = state.items,
            contentRevision = state.contentRevision,
            loading = state.loading,
            loadingMore = state.loadingMore,
            hasMore = state.hasMore,
            manualLoadMoreRequired = state.manualLoadMoreRequired,
            availability = state.availability,
            error = state.error,
            emptyText = "暂无评论",
            onBack = onBack,
            onOpenRoute = onNavigate,
            onRefresh = { model.dispatch(VideoCommentsAction.Refresh) },
            onRetry = { model.dispatch(VideoCommentsAction.Retry) },
            onLoadMore = { model.dispatch(VideoCommentsAction.LoadMore) },
            onItemClick = { comment -> videoCommentRepliesRoute(aid, comment.id, videoTitle)?.let(onNavigate) },
            header = { listState, route ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (videoTitle.isNotBlank()) Text(videoTitle, color = BiliColors.textPrimary, fontSize = 18.sp)
                // The count is shown only when present and non-negative; a null or negative total
                // hides the line.
                state.totalCount?.takeIf { it >= 0L }?.let { Text("评论 $it", color = BiliColors.textSecondary, fontSize = 14.sp) }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per CommentSort entry, keyed by its name so chips keep identity
                    // across recompositions.
                    CommentSort.entries.forEach { sort -> item(key = sort.name) { VideoCommentsSortChip(sort, state, model) } }
                }
                Text("当前列表：${commentSortLabel(state.sort)}", color = BiliColors.textSecondary, fontSize = 13.sp)
                // While a sort change is loading, the list still shows the old order, and this
                // line names the order being fetched.
                state.pendingSort?.let { Text("正在加载：${commentSortLabel(it)}", color = BiliColors.accentPink, fontSize = 13.sp) }
                state.failedSort?.let { Text("切换至“${commentSortLabel(it)}”失败，当前顺序已保留", color = BiliColors.brandRed, fontSize = 13.sp) }
            }
            },
        )
    }
}

/**
 * Reply-thread list for one root comment, using the same list machinery as the video screen.
 */
@Composable
fun CommentRepliesScreen(aid: Long, rootId: Long, videoTitle: String = "", onNavigate: (String) -> Unit = {}, onBack: () -> Unit = {}, model: CommentRepliesViewModel = hiltViewModel()) {
    // State is accepted only when both aid and rootId match, so switching threads never flashes
    // another thread's replies.
    val state = model.uiState.collectAsState().value.takeIf { it.aid == aid && it.rootId == rootId } ?: CommentRepliesUiState(aid = aid, rootId = rootId, loading = true)
    LaunchedEffect(aid, rootId) { model.dispatch(CommentRepliesAction.Enter(aid, rootId)) }
    key(aid, rootId) {
        // onItemClick is null here, so reply cards get no replies action and are only plainly
        // focusable.
        CommentsList("comment-replies:$aid:$rootId", "楼中楼回复", state.items, state.contentRevision, state.loading, state.loadingMore, state.hasMore, state.manualLoadMoreRequired, state.availability, state.error, "该评论暂无回复", onBack, onNavigate, { model.dispatch(CommentRepliesAction.Refresh) }, { model.dispatch(CommentRepliesAction.Retry) }, { model.dispatch(CommentRepliesAction.LoadMore) }, null, { listState, route -> CommentRepliesScreenContent(videoTitle, state, listState, route, onNavigate) })
    }
}

/**
 * Shared list body: top bar, lazy list of header, comment cards and status row, automatic paging
 * and position restore.
 */
@Composable
private fun CommentsList(
    route: String,
    title: String,
    items: List<VideoComment>,
    contentRevision: Long,
    loading: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    manualLoadMoreRequired: Boolean,
    availability: CommentAvailability?,
    error: String?,
    emptyText: String,
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: ((VideoComment) -> Unit)? = null,
    header: @Composable (androidx.compose.foundation.lazy.LazyListState, String) -> Unit,
) {
    val state = rememberLazyListState()
    val requesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // Runs before the list so the restore effect can observe the same list state and the requester
    // map filled by the cards below.
    RestoreCommentPosition(route, contentRevision, items, state, requesters)
    // Requests the next page automatically once the end of the list becomes visible.
    LaunchedEffect(route, items.isNotEmpty(), loading, loadingMore, hasMore, error, manualLoadMoreRequired) {
        // Paging is armed only when there is a loaded, error-free list with more pages that does
        // not need a manual tap; any change to these keys restarts the effect, which cancels the
        // running collector.
        if (items.isEmpty() || loading || loadingMore || !hasMore || error != null || manualLoadMoreRequired) return@LaunchedEffect
        // Total items includes the header and status rows; with 20 comments the total is 22 and
        // loading fires once the last visible index reaches 19.
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastIndex -> val total = state.layoutInfo.totalItemsCount; if (total > 0 && lastIndex != null && lastIndex >= total - 3) onLoadMore() }
    }
    Column(Modifier.fillMaxSize().background(BiliColors.background), verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CommentActionChip("返回", action = onBack)
            Text(title, Modifier.weight(1f), color = BiliColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            CommentActionChip(if (loading) "刷新中…" else "刷新", action = onRefresh)
        }
        // Item layout is header at index 0, comments at 1..n and status at n+1, which is why
        // restore code shifts comment indices by one.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item(key = "header") { header(state, route) }
            // Keys come from comment ids, so ids must be unique within items because LazyColumn
            // rejects duplicate keys.
            itemsIndexed(items, key = { _, it -> commentKey(it) }) { index, comment ->
                val key = commentKey(comment)
                // A requester lives as long as its key is composed; the map entry is removed on
                // dispose, so only cards currently composed can take restored focus.
                val requester = remember(key) { FocusRequester() }
                // Registers the card so a restored focus can be requested by its key.
                DisposableEffect(key) {
                    requesters[key] = requester
                    onDispose { requesters.remove(key) }
                }
                CommentCard(
                    comment = comment,
                    meta = listOfNotNull("楼层 ${index + 1}", "#${comment.id}".takeIf { comment.id >= 0 }).joinToString(" · "),
                    modifier = Modifier.focusRequester(requester),
                    onCreatorClick = { commentCreatorRoute(comment)?.let(onOpenRoute) },
                    onRepliesClick = onItemClick?.let { action -> { saveCommentPosition(route, key, index, state); action(comment) } },
                )
            }
            item(key = "status") {
                // Branch order sets priority: loading, then error with retry, loading more, manual
                // load more, automatic paging hint, empty text, and an end marker only when
                // comments are AVAILABLE; if none matches the row is blank.
                when { loading -> Text("正在加载…", color = BiliColors.textSecondary, fontSize = 14.sp); error != null -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Text(error, Modifier.weight(1f), color = BiliColors.brandRed, fontSize = 14.sp); CommentActionChip("重试", action = onRetry) }; loadingMore -> Text("加载更多中…", color = BiliColors.textSecondary, fontSize = 14.sp); manualLoadMoreRequired -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Text("可能存在更多评论（总数不可用）", Modifier.weight(1f), color = BiliColors.textSecondary, fontSize = 14.sp); CommentActionChip("加载更多", action = onLoadMore) }; hasMore -> Text("滚动到底部继续加载更多", color = BiliColors.textTertiary, fontSize = 13.sp); items.isEmpty() -> Text(emptyText, color = BiliColors.textSecondary, fontSize = 14.sp); availability == CommentAvailability.AVAILABLE -> Text("没有更多了", color = BiliColors.textTertiary, fontSize = 13.sp) }
            }
        }
    }
}

/**
 * One comment card; the card itself is focusable, and the author row inside is a separate focus
 * stop when a creator route exists.
 */
@Composable
internal fun CommentCard(
    comment: VideoComment,
    meta: String,
    modifier: Modifier = Modifier,
    onCreatorClick: () -> Unit,
    onRepliesClick: (() -> Unit)? = null,
) {
    // Interaction sources are keyed by comment id so focus highlight state does not carry over to
    // another comment reusing this slot.
    val cardSource = remember(comment.id) { MutableInteractionSource() }
    val focused by cardSource.collectIsFocusedAsState()
    // Without a replies action the card still takes focus, so D-pad users can move through and
    // scroll past every comment.
    val cardFocus = if (onRepliesClick != null) Modifier.tvFocusable(cardSource, onRepliesClick, 10.dp) else Modifier.focusable(interactionSource = cardSource)
    // The author row is focusable only when a creator route exists; it otherwise ignores clicks.
    // DOWN on the card enters it: the D-pad's search does not look inside a focusable card.
    val authorRequester = remember(comment.id) { FocusRequester() }
    // The author row's source and requester are created only on this branch, because a card
    // without a creator route has no inner focus stop.
    val authorFocus = if (commentCreatorRoute(comment) == null) Modifier else {
        val authorSource = remember(comment.id) { MutableInteractionSource() }
        Modifier.focusRequester(authorRequester).tvFocusable(authorSource, onCreatorClick, 8.dp)
    }
    val enterAuthor = if (commentCreatorRoute(comment) == null) Modifier else Modifier.focusProperties { down = authorRequester }
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(BiliColors.card).border(if (focused) 2.dp else 0.dp, BiliColors.accentPink, RoundedCornerShape(10.dp)).then(enterAuthor).then(cardFocus).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text((if (comment.isPinned) "置顶 · " else "") + meta, color = BiliColors.textTertiary, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth().then(authorFocus).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (comment.authorFaceUrl.isNotBlank()) { BiliAsyncImage(comment.authorFaceUrl, null, Modifier.size(40.dp).clip(CircleShape), ContentScale.Crop, 40.dp); Spacer(Modifier.width(10.dp)) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Name fallback order: author name, then "UID" plus mid when mid is positive, then
                // a placeholder text.
                Text(comment.authorName.ifBlank { comment.authorMid?.takeIf { it > 0L }?.let { "UID $it" } ?: "作者信息未提供" }, color = BiliColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A blank formatted time, for a missing or out-of-range timestamp, hides the time
                // line entirely.
                formatCommentTime(comment.publishedAtEpochSeconds).takeIf { it.isNotEmpty() }?.let { Text(it, color = BiliColors.textTertiary, fontSize = 12.sp) }
            }
            if (commentCreatorRoute(comment) != null) Text("UP 空间", color = BiliColors.accentPink, fontSize = 12.sp)
        }
        Text(comment.message.ifBlank { "评论正文未提供" }, color = BiliColors.textPrimary, fontSize = 16.sp)
        // Like and reply counts are dropped when null or negative, and the whole line disappears
        // when neither remains.
        listOfNotNull(comment.likeCount?.takeIf { it >= 0L }?.let { "点赞 $it" }, comment.replyCount?.takeIf { it >= 0L }?.let { "回复 $it" }).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), color = BiliColors.textSecondary, fontSize = 12.sp) }
        // The replies hint appears only on cards that can open replies, with the count when it is
        // known and non-negative.
        onRepliesClick?.let { Text(comment.replyCount?.takeIf { count -> count >= 0L }?.let { "查看回复（$it）" } ?: "查看回复", color = BiliColors.accentPink, fontSize = 14.sp) }
        // The marker shows only when root and parent ids are both positive and differ, meaning
        // this reply answers another reply rather than the root.
        if (comment.rootId > 0L && comment.parentId > 0L && comment.parentId != comment.rootId) Text("回复另一条评论", color = BiliColors.textTertiary, fontSize = 12.sp)
    }
}

/**
 * Focusable text button; selected chips swap to a filled pink background with primary text.
 */
@Composable
internal fun CommentActionChip(label: String, selected: Boolean = false, action: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    Text(label, Modifier.clip(RoundedCornerShape(8.dp)).background(if (selected) BiliColors.accentPink else BiliColors.cardRaised).tvFocusable(source, action, 8.dp).padding(horizontal = 12.dp, vertical = 10.dp), color = if (selected) BiliColors.textPrimary else BiliColors.accentPink, fontSize = 14.sp)
}

// Restores the saved scroll position and, in keyboard mode, focus on the remembered comment.
@Composable
private fun RestoreCommentPosition(route: String, contentRevision: Long, items: List<VideoComment>, listState: LazyListState, requesters: SnapshotStateMap<String, FocusRequester>) {
    val inputModeManager = LocalInputModeManager.current
    // The flag is keyed by route and contentRevision, so restore runs at most once per revision
    // and a new revision re-arms it.
    val restoredRoute = remember(route, contentRevision) { mutableStateOf(false) }
    LaunchedEffect(route, contentRevision, items.isNotEmpty()) {
        if (restoredRoute.value || items.isEmpty()) return@LaunchedEffect
        // With nothing saved for this route, restore is marked done at once and the list stays at
        // its default position.
        val memory = FocusMemoryStore.get(route) ?: run { restoredRoute.value = true; return@LaunchedEffect }
        // Waits until the list reports every comment plus the header and status rows, so scroll
        // indices below point at laid-out items.
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { count -> count >= items.size + 2 }
        val focusedKey = memory.itemId
        // Touch or other non-keyboard input, or a memory without an item key, only scrolls; the
        // anchor is clamped to 0..items.size+1, the full header-to-status range.
        if (focusedKey == null || inputModeManager.inputMode != InputMode.Keyboard) { listState.scrollToItem((memory.scrollAnchorIndex ?: 0).coerceIn(0, items.size + 1), memory.scrollAnchorOffsetPx.coerceAtLeast(0)); restoredRoute.value = true; return@LaunchedEffect }
        val keys = items.map { comment -> commentKey(comment) }
        // If the saved key is no longer present, the saved index is used, clamped to the list,
        // e.g. index 30 with 10 comments gives 9.
        val itemIndex = keys.indexOf(focusedKey).takeIf { it >= 0 } ?: (memory.index ?: 0).coerceIn(0, keys.lastIndex)
        val itemKey = keys[itemIndex]
        // The +1 converts the comment position into a LazyColumn index past the header item.
        listState.restoreFocusScroll(memory.scrollAnchorIndex, memory.scrollAnchorOffsetPx, itemIndex + 1, itemKey)
        // Input mode is read again here; if it is no longer keyboard, only the scroll is kept.
        if (inputModeManager.inputMode != InputMode.Keyboard) { restoredRoute.value = true; return@LaunchedEffect }
        // Focus can only be requested once the card is composed and has registered its requester,
        // so this waits for it to become visible.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.any { it.key == itemKey } }.first { visible -> visible }
        if (inputModeManager.inputMode == InputMode.Keyboard) requesters.requestFocusWhenAvailable(itemKey)
        restoredRoute.value = true
    }
}

/**
 * Stores the route, a "comments" tag, the focused card's key and index, the current time and the
 * first visible item and offset, which restore uses as its scroll anchor.
 */
internal fun saveCommentPosition(route: String, key: String?, index: Int?, state: androidx.compose.foundation.lazy.LazyListState) {
    FocusMemoryStore.save(FocusMemory(route, "comments", key, index, System.currentTimeMillis(), state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset))
}

/**
 * The same string is used as the LazyColumn key, the requester map key and the saved item id, so
 * all three must stay in this one format.
 */
internal fun commentKey(comment: VideoComment) = "comment:${comment.id}"
/**
 * A creator route exists only for a positive author mid; otherwise the author row is neither
 * clickable nor focusable.
 */
internal fun commentCreatorRoute(comment: VideoComment): String? = comment.authorMid?.takeIf { it > 0L }?.let { creatorSpaceRoute(it, comment.authorName, comment.authorFaceUrl) }
/**
 * Every sort other than HOT gets the second label.
 */
internal fun commentSortLabel(sort: CommentSort) = if (sort == CommentSort.HOT) "热门评论" else "最新评论"
/**
 * Returns an empty string for a null or non-positive timestamp, for a year outside 2000..2100 in
 * the given zone, or when java.time throws DateTimeException; otherwise it formats with a fixed
 * pattern using Locale.ROOT.
 */
internal fun formatCommentTime(epochSeconds: Long?, zoneId: ZoneId = ZoneId.systemDefault()): String {
    val seconds = epochSeconds?.takeIf { it > 0L } ?: return ""
    return try { Instant.ofEpochSecond(seconds).atZone(zoneId).takeIf { it.year in 2000..2100 }?.format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.ROOT)).orEmpty() } catch (_: DateTimeException) { "" }
}
