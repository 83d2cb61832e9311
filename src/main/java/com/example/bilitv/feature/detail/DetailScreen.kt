/*
 * Renders the detail screen for one video and its dialogs from DetailViewModel state, dispatching
 * DetailAction values back for loading, coins, favorites and retries. On entry it dispatches an
 * Enter action for the given aid or bvid, then shows a loading text, the detail layout or an
 * error, depending on the state. Related cards register FocusRequesters through relatedAnchor, and
 * focusing a card records its key. Navigating from a card copies that key to returnRelatedKey, so
 * the restore effect can refocus the same card on return, or else fall back to playFocus.
 * RelatedVideosPanel and relatedVideoItems draw the same related list as a column or as lazy-list
 * items, both keyed by relatedVideoKey so focus keys match list keys.
 */
package com.example.bilitv.feature.detail

import android.content.res.Configuration
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.TvDialogButton
import com.example.bilitv.core.ui.VideoGridCard
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.tvFocusable
import com.example.bilitv.core.ui.videoCardDetailRoute
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DetailScreen(
    bvid: String = "",
    aid: Long = 0L,
    model: DetailViewModel = hiltViewModel(),
    onNavigate: (String) -> Unit = {},
) {
    // Every new uiState emitted by the model triggers recomposition, and the effects below read
    // their keys from it.
    val uiState by model.uiState.collectAsState()
    // Saved and keyed on bvid and aid, so expansion survives recreation but resets to collapsed
    // when a different video is shown.
    var commentsExpanded by rememberSaveable(bvid, aid) { mutableStateOf(false) }
    // The key includes bvid and aid, so each video gets its own comments view model instance from
    // the same store owner.
    val commentsModel = hiltViewModel<VideoCommentsViewModel>(key = "inline-comments:$bvid:$aid")
    val commentsState by commentsModel.uiState.collectAsState()

    // Runs again when comments expand or the loaded aid changes, but dispatches Enter only while
    // expanded and once the aid is known; collapsing dispatches nothing.
    LaunchedEffect(commentsExpanded, uiState.videoDetail?.aid) {
        if (commentsExpanded) {
            uiState.videoDetail?.aid?.let { commentsModel.dispatch(VideoCommentsAction.Enter(it)) }
        }
    }

    // 焦点状态:
    //  1. playFocus:无法恢复相关项时的焦点
    //  2. focusedRelatedKey:最近聚焦的相关项;returnRelatedKey:导航前记下的返回目标
    //  3. listState / relatedListState:两个列表各自的滚动状态,relatedListState 为相关视频列表
    val playFocus = remember(bvid, aid) { FocusRequester() }
    val listState = rememberLazyListState()
    val relatedListState = rememberLazyListState()
    // Kept in saved state so the last focused related key outlives this composition's recreation;
    // it resets when bvid or aid changes.
    val focusedRelatedKey = rememberSaveable(bvid, aid) { mutableStateOf<String?>(null) }
    val returnRelatedKey = rememberSaveable(bvid, aid) { mutableStateOf<String?>(null) }
    // A snapshot map, so the snapshotFlow in the restore effect sees each registration as it
    // happens.
    val relatedFocusRequesters = remember(bvid, aid) { mutableStateMapOf<String, FocusRequester>() }

    // 导航前记下最近聚焦的相关项
    fun saveRelatedFocus() {
        // If no related card was focused, this stores null and clears any earlier return target.
        returnRelatedKey.value = focusedRelatedKey.value
        Log.d("DetailFocus", "save related=${returnRelatedKey.value}")
    }

    // 相关项焦点锚点:在 relatedFocusRequesters 中注册/注销 FocusRequester,聚焦时记入 focusedRelatedKey
    val relatedAnchor: @Composable (String) -> Modifier = { key ->
        val requester = remember(key) { FocusRequester() }
        DisposableEffect(key, requester) {
            // Registers when the card enters composition; a later card with the same key
            // overwrites the entry.
            relatedFocusRequesters[key] = requester
            onDispose {
                // Removes only if the map still holds this requester, so a newer requester
                // registered under the same key is not deleted by the old card's disposal.
                if (relatedFocusRequesters[key] == requester) relatedFocusRequesters.remove(key)
            }
        }
        Modifier.focusRequester(requester).onFocusChanged { state ->
            if (state.isFocused) {
                // This key is the restore target when returnRelatedKey is null.
                focusedRelatedKey.value = key
                Log.d("DetailFocus", "related focus=$key")
            }
        }
    }

    // 相关项导航前先保存焦点
    val onRouteSelected: (String) -> Unit = { route ->
        saveRelatedFocus()
        onNavigate(route)
    }

    // 恢复焦点:优先回到返回前的相关项,否则聚焦 playFocus
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collected as state so the restore effect runs again each time the screen returns to RESUMED.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val isWindowFocused = LocalWindowInfo.current.isWindowFocused
    val inputModeManager = LocalInputModeManager.current
    val inputMode = inputModeManager.inputMode
    // A TV is detected from the UI mode type bits, independent of the current input mode.
    val isTv = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
    // Any change to these keys cancels a running restore and starts a new one.
    LaunchedEffect(
        lifecycleState,
        isWindowFocused,
        inputMode,
        uiState.videoDetail?.bvid,
        uiState.loading,
        uiState.relatedVideosLoading,
    ) {
        // Focus is restored only when resumed, window focused, detail loaded and nothing loading,
        // and only in keyboard input mode or on a TV; otherwise focus is left where it is.
        if (lifecycleState != Lifecycle.State.RESUMED ||
            !isWindowFocused ||
            uiState.videoDetail == null ||
            uiState.loading ||
            uiState.relatedVideosLoading ||
            (inputMode != InputMode.Keyboard && !isTv)
        ) {
            return@LaunchedEffect
        }
        // Waits one frame so the layout for the current state exists before layout info and
        // registered requesters are read.
        withFrameNanos { }
        // A saved return target wins over the last focused card; for example, after leaving from
        // card "BV1" and coming back, "BV1" is targeted even if focus moved later.
        val targetKey = returnRelatedKey.value ?: focusedRelatedKey.value
        Log.d("DetailFocus", "restore related=$targetKey")
        // Gives -1 when the key is no longer in the current related list, and then focus falls
        // through to playFocus.
        val targetIndex = uiState.relatedVideos.indexOfFirst { relatedVideoKey(it) == targetKey }
        Log.d("DetailFocus", "restore index=$targetIndex attached=${relatedFocusRequesters.keys}")
        if (targetKey != null && targetIndex >= 0) {
            if (relatedListState.layoutInfo.totalItemsCount > 0) {
                // Lazy item keys are relatedVideoKey values, so they compare directly with the
                // focus key.
                val isVisible = relatedListState.layoutInfo.visibleItemsInfo.any { it.key == targetKey }
                if (!isVisible) {
                    // Scrolling composes the off-screen card so its anchor can register; the next
                    // frame lets that happen.
                    relatedListState.scrollToItem(targetIndex)
                    withFrameNanos { }
                }
            }
            // 等待目标相关项的 FocusRequester 注册
            val requester = withTimeoutOrNull(2_000L) {
                snapshotFlow { relatedFocusRequesters[targetKey] }.filterNotNull().first()
            }
            if (requester != null) {
                requester.requestFocus()
                Log.d("DetailFocus", "request related=$targetKey result=$Unit")
                // Cleared after success, so later restores, such as after the window regains
                // focus, follow focusedRelatedKey instead.
                returnRelatedKey.value = null
                return@LaunchedEffect
            }
        }
        // Otherwise focus goes to playFocus, after its item, when scrolled away, is brought into the
        // list so that it is composed and registers its FocusRequester.
        if (listState.firstVisibleItemIndex > 0) {
            listState.scrollToItem(0)
            withFrameNanos { }
        }
        playFocus.requestFocus()
    }

    // aid takes priority over bvid; with both left at their defaults no Enter is dispatched.
    LaunchedEffect(bvid, aid) {
        when {
            aid > 0L -> model.dispatch(DetailAction.EnterByAid(aid))
            bvid.isNotBlank() -> model.dispatch(DetailAction.Enter(bvid))
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val videoDetail = uiState.videoDetail
        // 首次加载且无详情:居中提示
        if (uiState.loading && videoDetail == null) {
            Text(
                text = "加载中...",
                modifier = Modifier.align(Alignment.Center),
                color = BiliColors.accentPink,
                fontSize = 18.sp,
            )
            // Returning here skips the detail and error branches below.
            return@Box
        }

        // The error text is shown only when there is no detail; with a detail present, an error is
        // not drawn in this box.
        if (videoDetail != null) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().focusGroup(),
            ) {
                videoDetailLayout(
                    detail = videoDetail, playFocus = playFocus, focusedRelatedKey = focusedRelatedKey,
                    model = model, onRouteSelected = onRouteSelected, bvid = bvid,
                    commentsExpanded = commentsExpanded,
                    onCommentsExpandedChange = { commentsExpanded = it },
                    commentsState = commentsState,
                    commentsModel = commentsModel, relatedAnchor = relatedAnchor,
                    listState = listState, relatedListState = relatedListState, uiState = uiState,
                )
            }
        } else if (uiState.error != null) {
            Text(
                text = "加载失败: ${uiState.error.orEmpty()}",
                modifier = Modifier.align(Alignment.Center),
                color = BiliColors.brandRed,
                fontSize = 16.sp,
            )
        }
    }

    // The coin dialog is composed only while the state flag is set, so its remembered
    // FocusRequester is recreated each time it opens.
    if (uiState.coinConfirmationVisible) {
        val dismissFocus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { model.dispatch(DetailAction.CancelCoin) },
            confirmButton = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Two buttons for one and two coins; a count is enabled while count <= 2 -
                    // coinCount, so with one coin already given only the one-coin button is
                    // enabled, and with two both are disabled.
                    repeat(2) { index ->
                        val count = index + 1
                        TvDialogButton(
                            text = "投 $count 枚",
                            enabled = !uiState.actionInProgress && count <= 2 - uiState.coinCount,
                            onClick = { model.dispatch(DetailAction.ConfirmCoin(count)) },
                        )
                    }
                }
            },
            dismissButton = {
                // Keyed on Unit but inside the dialog's own window, so it runs each time the dialog
                // opens, once cancel is attached there. After one frame, focus starts on cancel.
                LaunchedEffect(Unit) {
                    withFrameNanos { }
                    dismissFocus.requestFocus()
                }
                TvDialogButton(
                    text = "取消",
                    onClick = { model.dispatch(DetailAction.CancelCoin) },
                    modifier = Modifier.focusRequester(dismissFocus),
                )
            },
            title = { Text("投硬币") },
            text = { Text("投币后不可撤回。请选择数量；已投 ${uiState.coinCount} 枚。") },
            containerColor = BiliColors.surfaceDeep,
            titleContentColor = BiliColors.textPrimary,
            textContentColor = BiliColors.textPrimary,
        )
    }

    if (uiState.favoriteFolderPickerVisible) {
        // Null shows the folder list; a folder id switches the dialog to a confirmation view for
        // that folder. It resets when the dialog leaves composition.
        val selectedFolderId = remember { mutableStateOf<Long?>(null) }
        // Looked up again on every recomposition, so if the folder disappears from the list the
        // dialog drops back to the list view.
        val selectedFolder = selectedFolderId.value?.let { id ->
            uiState.favoriteFolders.firstOrNull { it.id == id }
        }
        val dismissFocus = remember { FocusRequester() }
        // After a folder is picked, its list button is gone, so focus moves to the cancel button
        // one frame later.
        LaunchedEffect(selectedFolderId.value) {
            if (selectedFolderId.value != null) {
                withFrameNanos { }
                dismissFocus.requestFocus()
            }
        }
        AlertDialog(
            onDismissRequest = {
                if (selectedFolderId.value != null) selectedFolderId.value = null
                else model.dispatch(DetailAction.DismissFavoriteFolderPicker)
            },
            confirmButton = {
                when {
                    // The label follows the folder's containment: null means unverified and offers
                    // a reload, true offers removal and false offers adding.
                    selectedFolder != null -> {
                        val selectLabel = when (selectedFolder.containsVideo) {
                            null -> "重新读取"
                            true -> "确认移除"
                            false -> "确认收藏"
                        }
                        TvDialogButton(
                            text = selectLabel,
                            enabled = !uiState.actionInProgress && !uiState.favoriteFoldersLoading,
                            onClick = {
                                if (selectedFolder.containsVideo == null) model.dispatch(DetailAction.ToggleFavorite)
                                else model.dispatch(DetailAction.FavoriteFolderSelected(selectedFolder.id))
                                selectedFolderId.value = null
                            },
                        )
                    }
                    // With no folder selected, a reload button appears only while folders are not
                    // loading, so during loading there is no confirm button.
                    !uiState.favoriteFoldersLoading -> {
                        TvDialogButton(
                            text = "重新读取",
                            onClick = { model.dispatch(DetailAction.ToggleFavorite) },
                        )
                    }
                }
            },
            dismissButton = {
                TvDialogButton(
                    text = if (selectedFolderId.value != null) "取消并返回列表" else "取消",
                    modifier = Modifier.focusRequester(dismissFocus),
                    onClick = {
                        if (selectedFolderId.value != null) selectedFolderId.value = null
                        else model.dispatch(DetailAction.DismissFavoriteFolderPicker)
                    },
                )
            },
            title = {
                Text(
                    text = when {
                        // The title follows the same three containment cases as the confirm
                        // button, plus the list view.
                        selectedFolder == null -> "选择收藏夹"
                        selectedFolder.containsVideo == null -> "收藏夹关系待核实"
                        selectedFolder.containsVideo == true -> "确认移除收藏"
                        else -> "确认收藏"
                    },
                    color = BiliColors.textPrimary,
                )
            },
            text = {
                when {
                    selectedFolder != null -> {
                        val subject = selectedFolder.title
                        Text(
                            text = when (selectedFolder.containsVideo) {
                                null -> "尚未核实视频是否在“$subject”中，请重新读取后再操作。"
                                true -> "仅从“$subject”移除，其他收藏夹保持不变。"
                                false -> "收藏到“$subject”，确认后提交。"
                            },
                        )
                    }
                    uiState.favoriteFoldersLoading -> Text("正在加载收藏夹…", color = BiliColors.textSecondary)
                    // An empty list shows the error in its place, or a placeholder; the separate
                    // error line below needs a non-empty list, so the error is not shown twice.
                    uiState.favoriteFolders.isEmpty() -> Text(
                        text = uiState.error ?: "没有可用的收藏夹",
                        color = BiliColors.textSecondary,
                    )
                    else -> LazyColumn(
                        modifier = Modifier.heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keyed by folder id so button state stays with the same folder when the
                        // list changes.
                        items(uiState.favoriteFolders, key = { it.id }) { folder ->
                            TvDialogButton(
                                text = folder.title,
                                onClick = { selectedFolderId.value = folder.id },
                            )
                        }
                    }
                }
                val error = uiState.error
                if (error != null && uiState.favoriteFolders.isNotEmpty()) {
                    // 移除模式下视频仍在其他收藏夹属于提示而非错误
                    val errorColor = if (uiState.favoriteFolderRemovalMode &&
                        uiState.isFavorite &&
                        error.contains("仍在收藏夹")
                    ) {
                        // Grey only when in removal mode, the video is still a favorite and the
                        // message contains that phrase; every other error is red.
                        BiliColors.textSecondary
                    } else {
                        BiliColors.brandRed
                    }
                    Text(
                        text = error,
                        modifier = Modifier.padding(top = 8.dp),
                        color = errorColor,
                        fontSize = 13.sp,
                    )
                }
            },
            containerColor = BiliColors.surfaceDeep,
            titleContentColor = BiliColors.textPrimary,
            textContentColor = BiliColors.textPrimary,
        )
    }
}

@Composable
internal fun RelatedVideosPanel(
    state: DetailUiState,
    model: DetailViewModel,
    onNavigate: (String) -> Unit,
    listState: LazyListState,
    focusAnchor: @Composable (String) -> Modifier,
    modifier: Modifier = Modifier,
) {
    // Column form of the related list; it fills the height it is given.
    Column(
        modifier = modifier.fillMaxHeight().background(BiliColors.surfaceDeep).padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "推荐视频",
            color = BiliColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))
        // Loading, error and empty are checked in that order, and each returns early, so at most
        // one of these messages is shown.
        if (state.relatedVideosLoading) {
            Text(
                text = "正在加载推荐视频…",
                color = BiliColors.textSecondary,
                fontSize = 14.sp,
            )
            return@Column
        }

        state.relatedVideosError?.let { error ->
            ActionButton(error, false) {
                model.dispatch(DetailAction.RetryRelatedVideos)
            }
            return@Column
        }

        if (state.relatedVideos.isEmpty()) {
            Text(
                text = "暂无相关推荐",
                color = BiliColors.textSecondary,
                fontSize = 14.sp,
            )
            return@Column
        }

        // weight(1f) gives the list the height left after the header, so it scrolls inside the
        // panel.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys come from relatedVideoKey, matching the keys that focusAnchor registers and
            // that the restore effect compares against visible items.
            items(state.relatedVideos, key = ::relatedVideoKey) { video ->
                RelatedVideoCandidate(
                    card = video,
                    onOpen = onNavigate,
                    modifier = focusAnchor(relatedVideoKey(video)),
                )
            }
        }
    }
}

/**
 * Lazy-list form of the same content, for use inside an outer lazy list; the same three early
 * states end item emission with return.
 */
internal fun LazyListScope.relatedVideoItems(
    uiState: DetailUiState,
    viewModel: DetailViewModel,
    onNavigate: (String) -> Unit,
    focusAnchor: @Composable (String) -> Modifier,
) {
    item {
        Text(
            text = "推荐视频",
            color = BiliColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    if (uiState.relatedVideosLoading) {
        item {
            Text("正在加载推荐视频…", color = BiliColors.textSecondary, fontSize = 14.sp)
        }
        return
    }
    if (uiState.relatedVideosError != null) {
        item {
            ActionButton(uiState.relatedVideosError ?: "", false) {
                viewModel.dispatch(DetailAction.RetryRelatedVideos)
            }
        }
        return
    }
    if (uiState.relatedVideos.isEmpty()) {
        item {
            Text("暂无相关推荐", color = BiliColors.textSecondary, fontSize = 14.sp)
        }
        return
    }
    items(uiState.relatedVideos, key = ::relatedVideoKey) { card ->
        RelatedVideoCandidate(
            card = card,
            onOpen = onNavigate,
            modifier = focusAnchor(relatedVideoKey(card)),
        )
    }
}

/**
 * Uses bvid when it is not blank; otherwise it builds a key from the season id, with 0 when it is
 * null, plus aid and title, e.g. blank bvid, no season, aid 5 and title "A" give "pgc:0:5:A". Lazy
 * lists require these keys to be unique among the items.
 */
internal fun relatedVideoKey(video: VideoCard): String {
    return video.bvid.ifBlank {
        "pgc:${video.seasonId ?: 0L}:${video.aid}:${video.title}"
    }
}

@Composable
private fun RelatedVideoCandidate(
    card: VideoCard,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null when the card has no detail route, and then onLongClick is null too.
    val forceRoute = card.videoCardDetailRoute()?.forceVideoDetailRoute()
    VideoGridCard(
        title = card.title,
        ownerName = card.ownerName,
        coverUrl = card.coverUrl,
        viewCount = card.viewCount,
        onClick = { card.videoCardDetailRoute()?.let(onOpen) },
        modifier = modifier,
        publishedAtEpochSeconds = card.publishedAtEpochSeconds,
        duration = card.duration,
        onLongClick = forceRoute?.let { route -> { onOpen(route) } },
    )
}

@Composable
internal fun ActionButton(
    text: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // A checked button gets the accent text color and a tinted background; an unchecked one uses
    // secondary text on the raised card color.
    val color = if (checked) BiliColors.accentPink else BiliColors.textSecondary
    val interactionSource = remember { MutableInteractionSource() }
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (checked) Color(0xFF3A2A2E) else BiliColors.cardRaised)
            .tvFocusable(interactionSource, onClick, 16.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = color,
        fontSize = 14.sp,
    )
}

/**
 * Counts of 10000 and above are shown in units of 万 with integer division, so 123456 gives "12万";
 * smaller counts, such as 9999, are printed as they are.
 */
internal fun formatCount(count: Long): String {
    return if (count >= 10000) "${count / 10000}万" else count.toString()
}
