package com.example.bilitv.feature.player

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.core.danmaku.DanmakuOverlayView
import com.example.bilitv.core.model.PlaybackEndAction
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.VideoScaleMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Arguments of the navigation entry the screen is shown in, or null outside navigation. */
@Composable
private fun playerRouteArguments(): Bundle? =
    (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments

/**
 * The player for one video or episode: `player/{bvid}/{cid}`, `player/aid/{aid}` or
 * `player/pgc/{seasonId}?epId`. A season id wins over a bvid, and a bvid over the aid.
 */
@Composable
fun PlayerScreen(
    onNavigate: (String) -> Unit,
    initialBvid: String = "",
    initialCid: Long? = null,
    historyAidFallback: Long = 0L,
    initialSeasonId: Long = 0L,
    initialEpId: Long = 0L,
    viewModel: PlayerViewModel = hiltViewModel(),
) {
    val enter = when {
        initialSeasonId > 0L -> PlayerAction.EnterPgc(initialSeasonId, initialEpId.takeIf { it > 0L })
        initialBvid.isNotBlank() -> PlayerAction.Enter(initialBvid, initialCid)
        else -> PlayerAction.EnterByAid(historyAidFallback)
    }
    PlayerContent(viewModel, enter, onNavigate)
}

/** A collection item, `player/collection/{bvid}/{cid}`; the whole collection becomes the queue. */
@Composable
fun CollectionPlayerScreen(
    onNavigate: (String) -> Unit,
    bvid: String = playerRouteArguments()?.getString("bvid").orEmpty(),
    cid: Long? = playerRouteArguments()?.getLong("cid")?.takeIf { it > 0L },
    viewModel: PlayerViewModel = hiltViewModel(),
) {
    PlayerContent(viewModel, PlayerAction.EnterCollection(bvid, cid), onNavigate)
}

@Composable
private fun PlayerContent(
    viewModel: PlayerViewModel,
    enter: PlayerAction,
    onNavigate: (String) -> Unit,
) {
    val uiStateState = viewModel.getUiState().collectAsState()
    val state = uiStateState.value
    val clock by viewModel.getPlaybackClock().collectAsState()
    val danmaku by viewModel.getDanmakuOverlayState().collectAsState()
    val subtitleText by viewModel.getSubtitleText().collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    LaunchedEffect(enter) { viewModel.dispatch(enter) }
    // Leaving the screen or the app pauses playback, which also saves the checkpoint.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) viewModel.dispatch(PlayerAction.Pause)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PlayerLifecycleDisposable(lifecycleOwner, observer, viewModel)
    }

    val seekHoldLoop = remember(viewModel) {
        ContinuousSeekLoop(
            scope = scope,
            onSeek = { viewModel.dispatch(PlayerAction.StepRemoteScrub(it.step)) },
            onPress = { viewModel.dispatch(PlayerAction.BeginRemoteScrub(it.step)) },
            onRelease = { viewModel.dispatch(PlayerAction.FinishRemoteScrub(commit = true)) },
            onCancel = { viewModel.dispatch(PlayerAction.FinishRemoteScrub(commit = false)) },
        )
    }
    DisposableEffect(seekHoldLoop) { PlayerSeekLoopDisposable(seekHoldLoop) }
    DisposableEffect(lifecycleOwner, seekHoldLoop) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) seekHoldLoop.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PlayerSeekLoopLifecycleDisposable(lifecycleOwner, observer, seekHoldLoop)
    }

    // Confirmed exit: with confirmPlaybackExit on, a second BACK within 2.5 s leaves.
    var exitHintVisible by remember { mutableStateOf(false) }
    LaunchedEffect(exitHintVisible) {
        if (exitHintVisible) {
            delay(2_500L)
            exitHintVisible = false
        }
    }
    val onPlaybackBack: () -> Unit = {
        if (!state.confirmPlaybackExit || exitHintVisible) {
            exitHintVisible = false
            onNavigate("back")
        } else {
            exitHintVisible = true
        }
    }
    // In sequence mode the end of the queue runs the configured end action.
    LaunchedEffect(state.playbackEndActionReady, state.playbackEndAction) {
        if (state.playbackEndActionReady && state.playbackEndAction == PlaybackEndAction.RETURN_TO_DETAIL) {
            onNavigate(state.currentUgcDetailRoute() ?: "back")
        }
    }

    val diagnosticsWriting = remember { mutableStateOf(false) }
    val diagnosticsExportStatus = remember { mutableStateOf("保存诊断报告") }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri == null) {
            diagnosticsWriting.value = false
        } else {
            val report = playerDiagnosticsReport(context, uiStateState.value)
            scope.launch {
                exportPlaybackDiagnostics(context, uri, report, diagnosticsWriting, diagnosticsExportStatus)
            }
        }
    }

    val settingsInput = remember { TvSettingsInput() }
    val coinInput = remember { TvPlayerInteractionInput() }
    val favoriteInput = remember { TvPlayerInteractionInput() }
    val queueInput = remember { TvPlayerInteractionInput() }
    val consumedKeyState = remember { mutableStateOf(0) }
    val ctrlRowState = remember { mutableStateOf(CTRL_ROW_BUTTONS) }
    val ctrlIndexState = remember { mutableStateOf(0) }
    val panelRowState = remember { mutableStateOf(0) }
    val panelColState = remember { mutableStateOf(0) }
    val favoriteFolderIndexState = remember { mutableStateOf(0) }
    val collectionPickerIndexState = remember { mutableStateOf(0) }
    val focusedCtrlIdState = remember { mutableStateOf<CtrlId?>(null) }
    val ctrlButtons = playerCtrlButtons(state)
    // The focused button keeps its focus when buttons appear or disappear around it.
    focusedCtrlIdState.value?.let { id ->
        val index = ctrlButtons.indexOfFirst { it.id == id }
        if (index >= 0 && index != ctrlIndexState.value) ctrlIndexState.value = index
    }
    val panelRows = playerPanelRows(state, viewModel, diagnosticsExportStatus.value) {
        if (!diagnosticsWriting.value) {
            diagnosticsWriting.value = true
            exportLauncher.launch("playback-diagnostics.txt")
        }
    }
    val onOpenSettings: (String) -> Unit = { page ->
        val root = TvSettingsNavigation()
        // As the drawer opens an option page: with the row's option ids, focused on the one in effect.
        val row = panelRows.firstOrNull { "options:${it.id}" == page }
        val optionIds = row?.let { settingOptionIds(it, state) }.orEmpty()
        settingsInput.navigation = if (page == "common") root else root.open(page, optionIds, row?.let { optionIds.getOrNull(appliedIndex(it, state)) })
        if (!uiStateState.value.settingsPanelVisible) viewModel.dispatch(PlayerAction.ToggleSettingsPanel)
    }
    val playbackError = state.playbackState as? PlaybackState.Error
    val keyHandler = PlayerKeyHandler(
        seekHoldLoop = seekHoldLoop,
        coinInput = coinInput,
        favoriteInput = favoriteInput,
        queueInput = queueInput,
        settingsInput = settingsInput,
        playbackError = playbackError,
        errorInput = { keyCode ->
            when {
                isConfirmKey(keyCode) -> { viewModel.dispatch(PlayerAction.Retry); true }
                isCloseKey(keyCode) -> { onPlaybackBack(); true }
                keyCode == KeyEvent.KEYCODE_MENU -> { onOpenSettings("common"); true }
                else -> false
            }
        },
        endInput = { keyCode ->
            when {
                isConfirmKey(keyCode) -> { viewModel.dispatch(PlayerAction.Replay); true }
                isCloseKey(keyCode) -> { onPlaybackBack(); true }
                else -> false
            }
        },
        consumedKeyState = consumedKeyState,
        uiStateState = uiStateState,
        ctrlRowState = ctrlRowState,
        ctrlButtons = ctrlButtons,
        panelRows = panelRows,
        viewModel = viewModel,
        onOpenSettings = onOpenSettings,
        onPlaybackBack = onPlaybackBack,
        onNavigate = onNavigate,
        ctrlIndexState = ctrlIndexState,
        panelRowState = panelRowState,
        panelColState = panelColState,
        favoriteFolderIndexState = favoriteFolderIndexState,
        collectionPickerIndexState = collectionPickerIndexState,
        focusedCtrlIdState = focusedCtrlIdState,
    )
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent(keyHandler)
            .focusable()
            .pointerInput(viewModel) { detectPlayerTapGestures(viewModel, uiStateState) }
    ) {
        // The picture keeps the chosen (or the source's) aspect ratio unless it is stretched.
        val ratio = state.videoAspectRatio.ratio ?: state.sourceVideoAspectRatio ?: (16f / 9f)
        val frameModifier = when (state.videoScaleMode) {
            VideoScaleMode.STRETCH -> Modifier.fillMaxSize()
            VideoScaleMode.FIT -> if (maxWidth / maxHeight > ratio) {
                Modifier.size(maxHeight * ratio, maxHeight)
            } else {
                Modifier.size(maxWidth, maxWidth / ratio)
            }
            VideoScaleMode.CROP -> if (maxWidth / maxHeight > ratio) {
                Modifier.requiredSize(maxWidth, maxWidth / ratio)
            } else {
                Modifier.requiredSize(maxHeight * ratio, maxHeight)
            }
        }
        Box(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.Center) {
            AndroidView(
                factory = { viewContext -> TextureView(viewContext).also(viewModel::bindTextureView) },
                modifier = frameModifier,
            )
        }
        if (state.danmakuEnabled) {
            AndroidView(
                factory = { viewContext -> DanmakuOverlayView(viewContext) },
                modifier = Modifier.fillMaxSize(),
                update = { overlay ->
                    overlay.setStyle(
                        alpha = state.danmakuAlpha,
                        sizeScale = state.danmakuSizeScale,
                        laneCount = state.danmakuLaneCount,
                        speedScale = state.danmakuSpeedScale,
                        screenAreaPercent = state.danmakuScreenAreaPercent,
                        lowPowerMode = state.danmakuLowPowerMode,
                        outlineEnabled = state.danmakuOutlineEnabled,
                    )
                    overlay.setDanmaku(danmaku.activeDanmaku, danmaku.positionMs, clock.isPlaying, state.speed)
                },
            )
        }
        if (subtitleText.isNotBlank()) {
            Text(
                subtitleText,
                color = Color.White,
                fontSize = (22 * state.subtitleFontSize / 100).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = if (state.controlsVisible) 150.dp else 48.dp)
                    .background(Color.Black.copy(alpha = state.subtitleBackgroundAlpha), RoundedCornerShape(6.dp))
                    .then(if (state.subtitleOutlineEnabled) Modifier.border(1.dp, Color.Black, RoundedCornerShape(6.dp)) else Modifier)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
        PlayerStatusOverlay(state, Modifier.align(Alignment.Center))
        if (state.controlsVisible && !state.locked) {
            Text(
                state.title,
                color = Color.White,
                fontSize = 20.sp,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
            )
            PlayerControlBar(
                state = state,
                positionMs = clock.positionMs,
                durationMs = clock.durationMs,
                ctrlButtons = ctrlButtons,
                ctrlRow = ctrlRowState.value,
                ctrlIndex = ctrlIndexState.value,
                onActivate = { index ->
                    ctrlRowState.value = CTRL_ROW_BUTTONS
                    ctrlIndexState.value = index
                    focusedCtrlIdState.value = ctrlButtons.getOrNull(index)?.id
                    ctrlButtons.getOrNull(index)?.let { activateCtrlButton(it.id, state, viewModel, onOpenSettings) }
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        } else if (state.showBottomProgress && clock.durationMs > 0L && !state.locked) {
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(clock.positionMs.toFloat() / clock.durationMs)
                    .height(3.dp)
                    .background(Color(0xFFFF6699))
            )
        }
        if (state.locked) {
            Text("已锁定 · 返回键解锁", color = Color(0xFFB8BAC5), fontSize = 16.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(24.dp))
        }
        (state.error ?: state.checkpointWarning)?.takeIf { playbackError == null }?.let { message ->
            Text(message, color = Color.White, fontSize = 16.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 72.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(horizontal = 18.dp, vertical = 10.dp))
        }
        if (exitHintVisible) {
            Text("再按一次返回键退出播放", color = Color.White, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.Center).background(Color(0xCC000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 24.dp, vertical = 14.dp))
        }
        if (state.diagnosticsOverlayEnabled) {
            Text(
                playerDiagnosticsReport(context, state),
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 64.dp, end = 16.dp)
                    .background(Color(0xB3000000)).padding(10.dp),
            )
        }
        if (state.settingsPanelVisible) {
            TvPlayerSettingsDrawer(
                rows = panelRows,
                state = state,
                input = settingsInput,
                onClose = {
                    if (uiStateState.value.settingsPanelVisible) viewModel.dispatch(PlayerAction.ToggleSettingsPanel)
                },
                modifier = Modifier.align(Alignment.CenterEnd).width(420.dp),
                onPreview = { preview ->
                    if (preview.id == "sub_offset") viewModel.previewSubtitleOffset(preview.value.toInt())
                },
                onKey = viewModel::savePlaybackBlockedWords,
            )
        }
        if (state.coinConfirmationVisible) {
            CoinPanel(state, viewModel, coinInput, Modifier.align(Alignment.Center))
        }
        if (state.favoriteFolderPickerVisible) {
            FavoritePanel(state, viewModel, favoriteInput, favoriteFolderIndexState, Modifier.align(Alignment.CenterEnd))
        }
        if (state.collectionPickerVisible) {
            QueuePanel(state, viewModel, queueInput, collectionPickerIndexState, Modifier.align(Alignment.CenterEnd))
        }
    }
}

private val SeekDirection.step: Int get() = if (this == SeekDirection.FORWARD) 1 else -1

private fun formatTime(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
}

private fun playerDiagnosticsReport(context: android.content.Context, state: PlayerUiState): String {
    val packageInfo = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
    val metrics = context.resources.displayMetrics
    return buildPlaybackDiagnosticsReport(
        uiState = state,
        appVersion = packageInfo?.versionName.orEmpty(),
        versionCode = packageInfo?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() } ?: 0L,
        manufacturer = Build.MANUFACTURER.orEmpty(),
        deviceModel = Build.MODEL.orEmpty(),
        androidRelease = Build.VERSION.RELEASE.orEmpty(),
        apiLevel = Build.VERSION.SDK_INT,
        screenWidthPx = metrics.widthPixels,
        screenHeightPx = metrics.heightPixels,
        density = metrics.density,
    )
}

/** Loading, error and end-of-playback messages in the middle of the picture. */
@Composable
private fun PlayerStatusOverlay(state: PlayerUiState, modifier: Modifier) {
    val playbackState = state.playbackState
    val progress = state.collectionLoadProgress
    val (message, hint) = when {
        progress?.loading == true -> "正在加载合集目录 ${progress.loadedCount}/${progress.totalCount ?: "?"}" to null
        playbackState is PlaybackState.Error -> (state.error ?: "播放失败") to "确认键 · 重试     返回键 · 退出"
        playbackState is PlaybackState.Ended -> "播放已结束" to "确认键 · 从头播放     返回键 · 退出"
        playbackState is PlaybackState.Resolving || playbackState == PlaybackState.Idle -> "正在加载…" to null
        playbackState is PlaybackState.Buffering || state.isBuffering -> "缓冲中…" to null
        else -> return
    }
    Column(
        modifier.background(Color(0x99000000), RoundedCornerShape(12.dp)).padding(horizontal = 32.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Color.White, fontSize = 22.sp, textAlign = TextAlign.Center)
        hint?.let { Text(it, color = Color(0xFFB8BAC5), fontSize = 16.sp, modifier = Modifier.padding(top = 14.dp)) }
    }
}

@Composable
private fun PlayerControlBar(
    state: PlayerUiState,
    positionMs: Long,
    durationMs: Long,
    ctrlButtons: List<CtrlButton>,
    ctrlRow: Int,
    ctrlIndex: Int,
    onActivate: (Int) -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier.fillMaxWidth().background(Color(0xC9000000)).padding(horizontal = 32.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(formatTime(positionMs), color = Color.White, fontSize = 14.sp)
            Box(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp)
                    .height(if (ctrlRow == CTRL_ROW_PROGRESS) 8.dp else 4.dp)
                    .background(Color(0x66FFFFFF), RoundedCornerShape(4.dp))
            ) {
                val fraction = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(Color(0xFFFF6699), RoundedCornerShape(4.dp)))
            }
            Text(formatTime(durationMs), color = Color.White, fontSize = 14.sp)
        }
        Row(
            Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ctrlButtons.forEachIndexed { index, button ->
                val focused = ctrlRow == CTRL_ROW_BUTTONS && index == ctrlIndex
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (focused) Color.White.copy(.22f) else Color.Transparent)
                        .border(if (focused) 2.dp else 0.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
                        .clickable { onActivate(index) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val tint = if (button.active) Color(0xFFFF6699) else Color.White
                    val icon = button.icon
                    if (icon != null) {
                        Icon(icon, contentDescription = button.desc, tint = tint, modifier = Modifier.size(26.dp))
                    } else {
                        Text(button.text ?: button.desc, color = tint, fontSize = 16.sp, maxLines = 1)
                    }
                }
            }
        }
        ctrlButtons.getOrNull(ctrlIndex)?.takeIf { ctrlRow == CTRL_ROW_BUTTONS }?.let {
            Text(it.desc, color = Color(0xFFB8BAC5), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
private fun PanelColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.width(460.dp).fillMaxHeight().background(Color(0xEE101217)).padding(horizontal = 22.dp, vertical = 28.dp),
    ) { content() }
}

@Composable
private fun PanelEntry(label: String, focused: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        fontSize = 16.sp,
        maxLines = 1,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused) Color.White.copy(.16f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp, horizontal = 14.dp),
    )
}

/** Coin confirmation: amount 1 or 2, then confirm; a running request blocks every key. */
@Composable
private fun CoinPanel(state: PlayerUiState, viewModel: PlayerViewModel, input: TvPlayerInteractionInput, modifier: Modifier) {
    var panel by remember { mutableStateOf(TvCoinPanelState(state.selectedCoinNumber)) }
    val gate = remember { TvPanelSubmissionGate() }
    gate.observe(state.coinActionInProgress)
    val apply: (TvCoinPanelTransition) -> Unit = { transition ->
        if (transition.state.number != panel.number) viewModel.dispatch(PlayerAction.SelectCoinNumber(transition.state.number))
        panel = transition.state
        when (val effect = transition.effect) {
            is TvCoinPanelEffect.Submit -> if (gate.begin()) {
                viewModel.dispatch(PlayerAction.SelectCoinNumber(effect.number))
                viewModel.dispatch(PlayerAction.ConfirmCoin)
            }
            TvCoinPanelEffect.Close -> viewModel.dispatch(PlayerAction.DismissCoinConfirmation)
            null -> Unit
        }
    }
    SideEffect {
        input.handle = { keyCode, repeatCount ->
            apply(panel.key(keyCode, repeatCount, gate.blocked))
            true
        }
    }
    DisposableEffect(input) { onDispose { input.handle = null } }
    val labels = mapOf("amount:1" to "投 1 枚", "amount:2" to "投 2 枚", "confirm" to "确认投币", "cancel" to "取消")
    Column(
        modifier.width(360.dp).background(Color(0xEE101217), RoundedCornerShape(16.dp)).padding(24.dp),
    ) {
        Text("投币", color = Color.White, fontSize = 24.sp)
        Text(
            if (state.coinActionInProgress) "正在投币…" else "已选 ${panel.number} 枚 · 投币后无法退回",
            color = Color(0xFFCCCCCC), fontSize = 15.sp, modifier = Modifier.padding(vertical = 12.dp),
        )
        val focusedIndex = panel.focus.index(panel.ids)
        panel.ids.forEachIndexed { index, id ->
            PanelEntry(labels.getValue(id), index == focusedIndex) {
                apply(panel.activate(id, gate.blocked))
            }
        }
    }
}

/** Favorite folders; choosing one asks for confirmation before adding to or removing from it. */
@Composable
private fun FavoritePanel(
    state: PlayerUiState,
    viewModel: PlayerViewModel,
    input: TvPlayerInteractionInput,
    folderIndexState: MutableState<Int>,
    modifier: Modifier,
) {
    var panel by remember { mutableStateOf(TvFavoritePanelState()) }
    val folderIds = state.favoriteFolders.map { it.id }.toSet()
    val busy = state.favoriteActionInProgress || state.favoriteFoldersLoading
    val listIds = state.favoriteFolders.map { "folder:${it.id}" } +
        (if (state.favoriteFolderError != null) listOf("retry") else emptyList()) + "close"
    val confirmIds = listOf("cancel", "confirm")
    val apply: (TvFavoritePanelTransition) -> Unit = { transition ->
        panel = transition.state
        folderIndexState.value = panel.focus.index(listIds)
        when (val effect = transition.effect) {
            is TvFavoritePanelEffect.Commit -> viewModel.dispatch(PlayerAction.SelectFavoriteFolder(effect.folderId))
            TvFavoritePanelEffect.Retry -> viewModel.dispatch(PlayerAction.RetryFavoriteFolders)
            TvFavoritePanelEffect.Close -> viewModel.dispatch(PlayerAction.DismissFavoriteFolderPicker)
            null -> Unit
        }
    }
    SideEffect {
        input.handle = { keyCode, repeatCount ->
            val ids = if (panel.reconcile(folderIds).confirmingFolderId != null) confirmIds else listIds
            apply(panel.key(ids, folderIds, keyCode, repeatCount, busy))
            true
        }
    }
    DisposableEffect(input) { onDispose { input.handle = null } }
    PanelColumn(modifier) {
        Text(if (state.favoriteFolderRemovalMode) "管理收藏" else "加入收藏夹", color = Color.White, fontSize = 24.sp)
        val message = when {
            state.favoriteFoldersLoading -> "正在读取收藏夹…"
            state.favoriteActionInProgress -> "正在提交…"
            else -> state.favoriteFolderError
        }
        message?.let { Text(it, color = Color(0xFFCCCCCC), fontSize = 15.sp, modifier = Modifier.padding(vertical = 10.dp)) }
        val confirming = panel.reconcile(folderIds).confirmingFolderId
        if (confirming != null) {
            val folder = state.favoriteFolders.firstOrNull { it.id == confirming }
            val removing = folder?.containsVideo == true
            Text(
                "${if (removing) "从" else "加入"}「${folder?.title.orEmpty()}」${if (removing) "移除" else ""}？",
                color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(vertical = 12.dp),
            )
            val focused = panel.confirmationFocus.index(confirmIds)
            PanelEntry("取消", focused == 0) { apply(panel.activate("cancel", folderIds, busy)) }
            PanelEntry("确认", focused == 1) { apply(panel.activate("confirm", folderIds, busy)) }
        } else {
            val focused = panel.focus.index(listIds)
            val item = FavoriteFolderItem(
                folders = state.favoriteFolders,
                selectedIndex = focused,
                actionInProgress = busy,
                onSelectedIndex = { index -> panel = panel.copy(focus = panel.focus.at(listIds, index)) },
                onSelect = { folderId -> apply(panel.activate("folder:$folderId", folderIds, busy)) },
            )
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                itemsIndexed(state.favoriteFolders, key = { _, folder -> folder.id }) { index, _ -> item(this, index) }
                item {
                    listIds.drop(state.favoriteFolders.size).forEachIndexed { offset, id ->
                        PanelEntry(if (id == "retry") "重新读取" else "关闭", focused == state.favoriteFolders.size + offset) {
                            apply(panel.activate(id, folderIds, busy))
                        }
                    }
                }
            }
        }
    }
}

/** Moves the queue focus and turns confirm or close into the queue effects. */
private fun queuePanelKey(focus: TvInteractionFocus, ids: List<String>, keyCode: Int, repeatCount: Int): TvQueuePanelTransition =
    when {
        suppressModalRepeat(keyCode, repeatCount) -> TvQueuePanelTransition(focus)
        keyCode == KeyEvent.KEYCODE_DPAD_UP -> TvQueuePanelTransition(focus.move(ids, -1))
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> TvQueuePanelTransition(focus.move(ids, 1))
        isConfirmKey(keyCode) -> when (val id = ids.getOrNull(focus.index(ids))) {
            null -> TvQueuePanelTransition(focus)
            "retry" -> TvQueuePanelTransition(focus, TvQueuePanelEffect.Retry)
            "cancel" -> TvQueuePanelTransition(focus, TvQueuePanelEffect.CancelAndClose)
            else -> TvQueuePanelTransition(focus, TvQueuePanelEffect.Play(id.removePrefix("item:").toInt()))
        }
        isCloseKey(keyCode) || keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> TvQueuePanelTransition(focus, TvQueuePanelEffect.Close)
        else -> TvQueuePanelTransition(focus)
    }

/** The collection queue; the item playing now is marked. */
@Composable
private fun QueuePanel(
    state: PlayerUiState,
    viewModel: PlayerViewModel,
    input: TvPlayerInteractionInput,
    pickerIndexState: MutableState<Int>,
    modifier: Modifier,
) {
    val entries = state.collection?.items.orEmpty().mapIndexed { index, item ->
        TvPlayerQueueEntry("item:$index", index, item.video.title, if (index == state.currentCollectionIndex) "正在播放" else "")
    }
    val ids = entries.map { it.id } +
        (if (state.collectionLoadProgress?.loading == true) listOf("cancel") else emptyList()) +
        (if (state.playbackState is PlaybackState.Error) listOf("retry") else emptyList())
    var focus by remember { mutableStateOf(TvInteractionFocus("item:${state.currentCollectionIndex}", state.currentCollectionIndex)) }
    val apply: (TvQueuePanelTransition) -> Unit = { transition ->
        focus = transition.focus
        pickerIndexState.value = focus.index(ids)
        when (val effect = transition.effect) {
            is TvQueuePanelEffect.Play -> viewModel.dispatch(PlayerAction.SelectCollectionItem(effect.index))
            TvQueuePanelEffect.Retry -> {
                viewModel.dispatch(PlayerAction.DismissCollectionQueue)
                viewModel.dispatch(PlayerAction.Retry)
            }
            TvQueuePanelEffect.CancelAndClose -> {
                viewModel.dispatch(PlayerAction.CancelCollectionLoad)
                viewModel.dispatch(PlayerAction.DismissCollectionQueue)
            }
            TvQueuePanelEffect.Close -> viewModel.dispatch(PlayerAction.DismissCollectionQueue)
            null -> Unit
        }
    }
    SideEffect {
        input.handle = { keyCode, repeatCount ->
            apply(queuePanelKey(focus, ids, keyCode, repeatCount))
            true
        }
    }
    DisposableEffect(input) { onDispose { input.handle = null } }
    PanelColumn(modifier) {
        Text(state.collection?.title ?: "合集", color = Color.White, fontSize = 24.sp, maxLines = 1)
        Text("共 ${entries.size} 个视频", color = Color(0xFFAAAAAA), fontSize = 14.sp, modifier = Modifier.padding(vertical = 12.dp))
        val focused = focus.index(ids)
        LazyColumn(Modifier.weight(1f)) {
            itemsIndexed(ids, key = { _, id -> id }) { index, id ->
                val entry = entries.getOrNull(index)
                val label = when {
                    entry != null -> "${entry.index + 1}. ${entry.title}" + if (entry.summary.isNotEmpty()) " · ${entry.summary}" else ""
                    id == "cancel" -> "取消合集加载"
                    else -> "重试"
                }
                PanelEntry(label, index == focused) {
                    apply(queuePanelKey(focus.at(ids, index), ids, KeyEvent.KEYCODE_DPAD_CENTER, 0))
                }
            }
        }
    }
}
