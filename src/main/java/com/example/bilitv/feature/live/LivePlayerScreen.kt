/*
 * Builds the live room screen and its settings panel on top of LivePlayerViewModel.
 * LivePlayerScreen keeps view-side state (settings navigation, the control focus index, the
 * texture view, key bookkeeping) in remembered holders. It hands the same holders to the key
 * handler and the content box, so both read and write one copy. openSettings, activate,
 * closeOrReturnSettings and closeSettings save the control bar's state before the panel opens and
 * restore it when it closes. Control buttons and settings rows never take focus, so keys always
 * reach the one focusable frame.
 */
package com.example.bilitv.feature.live

import android.view.TextureView
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.bilitv.core.model.VideoAspectRatio
import kotlinx.coroutines.delay

/**
 * The live room: one focusable frame whose key handler drives the player, its control bar and the
 * settings panel. Back is left to the navigation host while neither controls nor settings are
 * open.
 */
@Composable
fun LivePlayerScreen(
    roomId: Long,
    title: String,
    onNavigate: (String) -> Unit = {},
    viewModel: LivePlayerViewModel = hiltViewModel(),
) {
    // Kept as State rather than read through a delegate, so the key handler and helpers read the
    // latest value when they run, not a captured snapshot.
    val uiState = viewModel.uiState.collectAsState()
    // null means the settings panel is closed; a value holds the current page and its focused row.
    val navigation = remember { mutableStateOf<LiveSettingsNavigation?>(null) }
    // Index of the selected control bar button; it is saved before settings open and restored when
    // they close.
    val controlFocus = remember { mutableIntStateOf(0) }
    val textureRef = remember { mutableStateOf<TextureView?>(null) }
    // A key of the hide timer below, so every bump restarts its 5 s wait.
    val interactionRevision = remember { mutableIntStateOf(0) }
    val controlsBeforeSettings = remember { mutableStateOf(false) }
    val controlFocusBeforeSettings = remember { mutableIntStateOf(0) }
    val showOpeningHint = remember { mutableStateOf(true) }
    // Shared by the key handler and the window focus listener below, which empties it when the
    // window loses focus.
    val consumedKeys = remember { mutableSetOf<Int>() }
    val focusRequester = remember { FocusRequester() }
    // Rows are rebuilt from the state on every composition, so the actions they carry are current.
    val rows = navigation.value?.let { liveSettingsRows(it.page, uiState.value) }.orEmpty()
    val lifecycleOwner = LocalLifecycleOwner.current
    val rootView = LocalView.current

    // Keyed on roomId, so entering another room dispatches a new Enter, while recomposing in the
    // same room does not.
    LaunchedEffect(roomId) { viewModel.dispatch(LivePlayerAction.Enter(roomId, title)) }
    // The frame asks for focus once on first composition so D-pad keys reach its onKeyEvent.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // A row that disappeared (a line list that changed, say) hands focus to a row that exists.
    LaunchedEffect(rows) { navigation.value = navigation.value?.reconcile(rows) }
    // Every load builds a new session, so the video view is handed to it once it is ready.
    LaunchedEffect(uiState.value.streamReady) {
        // Runs only when streamReady changes; a texture view that is still null at that moment is
        // not bound by this effect.
        if (uiState.value.streamReady) textureRef.value?.let(viewModel::bindTextureView)
    }
    // The first handled key ends the opening hint; the control bar hides 5 s after the last one.
    LaunchedEffect(uiState.value.controlsVisible, interactionRevision.intValue, navigation.value == null) {
        // interactionRevision starts at 0, so the hint stays until the first bump.
        if (interactionRevision.intValue > 0) showOpeningHint.value = false
        // While settings are open the bar is left as it is; any change of the keys cancels the
        // pending delay and starts a new wait.
        if (uiState.value.controlsVisible && navigation.value == null) {
            delay(CONTROLS_HIDE_DELAY_MS)
            viewModel.dispatch(LivePlayerAction.HideControls)
        }
    }
    // Keyed on the lifecycle owner and root view, so the observer and listener are registered
    // again if either changes.
    DisposableEffect(lifecycleOwner, rootView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.dispatch(LivePlayerAction.Resume)
                Lifecycle.Event.ON_PAUSE -> viewModel.dispatch(LivePlayerAction.Pause)
                else -> Unit
            }
        }
        // The UP of a key pressed while the window lost focus never arrives, so its DOWN is
        // forgotten.
        val windowListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (!hasFocus) consumedKeys.clear()
        }
        // Adding a lifecycle observer replays events up to the current state, so a screen entered
        // while resumed gets a Resume dispatch at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        rootView.viewTreeObserver.addOnWindowFocusChangeListener(windowListener)
        // The dispose result is built from both registrations made here, plus consumedKeys and the
        // view model.
        LivePlayerScreenDisposable(lifecycleOwner, observer, rootView, windowListener, consumedKeys, viewModel)
    }

    // onKeyEvent sits ahead of focusRequester and focusable in the chain, so key events for the
    // focused frame pass through this handler.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onKeyEvent(
                LivePlayerKeyHandler(
                    consumedKeys,
                    viewModel,
                    rows,
                    navigation,
                    uiState,
                    controlsBeforeSettings,
                    controlFocus,
                    controlFocusBeforeSettings,
                    interactionRevision,
                ),
            )
            .focusRequester(focusRequester)
            .focusable(),
    ) {
        LivePlayerBoxContent(
            viewModel,
            uiState,
            navigation,
            controlFocus,
            textureRef,
            interactionRevision,
            controlsBeforeSettings,
            controlFocusBeforeSettings,
            showOpeningHint,
            rows,
        )
    }
}

private const val CONTROLS_HIDE_DELAY_MS = 5_000L

/**
 * The video frame inside the available space: the chosen ratio, else the stream's own, else 16:9,
 * as large as fits.
 */
internal fun fitLiveVideoFrame(
    availableWidth: Dp,
    availableHeight: Dp,
    containerAspect: VideoAspectRatio,
    videoAspect: Float?,
): Pair<Dp, Dp> {
    // The chosen ratio wins, and the stream's ratio counts only when it is finite and positive, so
    // a null or 0 ratio falls back to 16:9.
    val aspect = containerAspect.ratio ?: videoAspect?.takeIf { it.isFinite() && it > 0f } ?: (16f / 9f)
    // Space wider than the video fills the height, e.g. 1920×1080 dp at 4:3 gives 1440×1080;
    // otherwise the frame fills the width, e.g. 1000×1000 at 16:9 gives 1000×562.5.
    return if (availableWidth / availableHeight > aspect) {
        availableHeight * aspect to availableHeight
    } else {
        availableWidth to availableWidth / aspect
    }
}

/**
 * Records the control bar's visibility and focus, hides the bar and opens settings at the root.
 */
internal fun openSettings(
    viewModel: LivePlayerViewModel,
    navigation: MutableState<LiveSettingsNavigation?>,
    uiState: State<LivePlayerUiState>,
    controlsBeforeSettings: MutableState<Boolean>,
    controlFocus: MutableIntState,
    controlFocusBeforeSettings: MutableIntState,
) {
    // Saved before HideControls below changes controlsVisible, because closeSettings needs the
    // value from before the panel opened.
    controlsBeforeSettings.value = uiState.value.controlsVisible
    controlFocusBeforeSettings.intValue = controlFocus.intValue
    if (uiState.value.controlsVisible) viewModel.dispatch(LivePlayerAction.HideControls)
    navigation.value = LiveSettingsNavigation.open()
}

/**
 * Closes settings and gives the control bar back the visibility and focus it had before.
 */
internal fun closeSettings(
    viewModel: LivePlayerViewModel,
    navigation: MutableState<LiveSettingsNavigation?>,
    controlFocusBeforeSettings: MutableIntState,
    controlFocus: MutableIntState,
    controlsBeforeSettings: MutableState<Boolean>,
    interactionRevision: MutableIntState,
) {
    navigation.value = null
    controlFocus.intValue = controlFocusBeforeSettings.intValue
    // openSettings hid the bar, so this toggle shows it again only when it was visible before.
    if (controlsBeforeSettings.value) viewModel.dispatch(LivePlayerAction.ToggleControls)
    // The bump restarts the hide timer, so a restored bar hides again 5 s after the last
    // interaction.
    interactionRevision.intValue += 1
}

/**
 * Steps back one page, and closes settings from the root page.
 */
internal fun closeOrReturnSettings(
    viewModel: LivePlayerViewModel,
    navigation: MutableState<LiveSettingsNavigation?>,
    controlFocusBeforeSettings: MutableIntState,
    controlFocus: MutableIntState,
    controlsBeforeSettings: MutableState<Boolean>,
    interactionRevision: MutableIntState,
) {
    // A null from back(), which also comes when navigation is already null, takes the full close
    // path.
    val previous = navigation.value?.back()
    if (previous == null) {
        closeSettings(viewModel, navigation, controlFocusBeforeSettings, controlFocus, controlsBeforeSettings, interactionRevision)
    } else {
        navigation.value = previous
    }
}

/**
 * A row with a target opens its page; a row with an action dispatches it, and on a choice page
 * then returns to the page before; a row with neither (the help page's return row) steps back.
 */
internal fun activate(
    navigation: MutableState<LiveSettingsNavigation?>,
    viewModel: LivePlayerViewModel,
    controlFocusBeforeSettings: MutableIntState,
    controlFocus: MutableIntState,
    controlsBeforeSettings: MutableState<Boolean>,
    interactionRevision: MutableIntState,
    uiState: State<LivePlayerUiState>,
    row: LiveSettingsRow,
) {
    // Touch can reach this too; with the panel closed or the row disabled, nothing happens.
    val current = navigation.value ?: return
    if (!row.enabled) return
    val target = row.target
    val action = row.action
    when {
        // enter receives the new page's rows, built now from the current state, not the rows of
        // the page being left.
        target != null -> navigation.value = current.enter(target, liveSettingsRows(target, uiState.value))
        action != null -> {
            viewModel.dispatch(action)
            // The root and defaults pages stay open after an action, so several settings there can
            // be changed in a row; choice pages step back after one pick.
            if (current.page != LiveSettingsPage.ROOT && current.page != LiveSettingsPage.DEFAULTS) {
                navigation.value = current.back()
            }
        }
        else -> closeOrReturnSettings(
            viewModel,
            navigation,
            controlFocusBeforeSettings,
            controlFocus,
            controlsBeforeSettings,
            interactionRevision,
        )
    }
}

/**
 * A control bar button. It takes no focus: the screen's key handler moves the selection, and a
 * touch click still works.
 */
@Composable
internal fun LiveControlButton(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selection is drawn here because canFocus = false keeps focus on the screen frame, where
    // the key handler is.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .background(if (selected) Color(0x33FFFFFF) else Color.Transparent, RoundedCornerShape(12.dp))
            .border(2.dp, if (selected) Color.White else Color.Transparent, RoundedCornerShape(12.dp))
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Icon(imageVector = icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(36.dp))
        Text(text = label, color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * The settings panel: the page title, the page's notice, and its rows with the focused one
 * highlighted. Like the control bar it takes no focus.
 */
@Composable
internal fun LiveSettingsOverlay(
    navigation: LiveSettingsNavigation,
    rows: List<LiveSettingsRow>,
    state: LivePlayerUiState,
    modifier: Modifier = Modifier,
    onActivate: (LiveSettingsRow) -> Unit,
    onClose: () -> Unit,
) {
    val listState = rememberLazyListState()
    // -1 when the focused id is not among the rows, and then nothing scrolls.
    val focusedIndex = rows.indexOfFirst { it.id == navigation.focusedId }
    // Keyed on page and index, so moving the selection or changing the page scrolls the focused
    // row into view.
    LaunchedEffect(navigation.page, focusedIndex) {
        if (focusedIndex >= 0) listState.animateScrollToItem(focusedIndex)
    }
    // Each page shows its own message; the four defaults pages share preferenceError, and the
    // other pages show none.
    val notice = when (navigation.page) {
        LiveSettingsPage.ROOT -> state.streamSwitchError
        LiveSettingsPage.QUALITY -> state.liveQualityFallbackMessage
        LiveSettingsPage.LINE -> state.liveLineFallbackMessage
        LiveSettingsPage.DEFAULTS,
        LiveSettingsPage.DEFAULT_QUALITY,
        LiveSettingsPage.DEFAULT_LINE,
        LiveSettingsPage.DEFAULT_RATIO -> state.preferenceError
        else -> null
    }
    Column(modifier = modifier.background(Color(0xF0141418)).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                text = navigation.page.title,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Touch-only like the rows, since it cannot take focus.
            Text(
                text = "返回",
                color = Color(0xFFB8BAC5),
                fontSize = 16.sp,
                modifier = Modifier.focusProperties { canFocus = false }.clickable(onClick = onClose).padding(8.dp),
            )
        }
        if (notice != null) {
            Text(text = notice, color = Color(0xFFFFB74D), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // The help page adds a fixed key guide above its rows.
        if (navigation.page == LiveSettingsPage.HELP) {
            Text(
                text = "确认键：显示控制栏或执行\n菜单键：打开或关闭直播设置\n上下键：选择设置项\n右键 / 确认键：进入或选择\n左键 / 返回键：返回上一级\n播放键：播放或暂停",
                color = Color(0xFFB8BAC5),
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        LazyColumn(
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(top = 16.dp),
        ) {
            // Rows are keyed by id, so each row keeps its identity when the list changes.
            items(rows, key = { it.id }) { row ->
                val focused = row.id == navigation.focusedId
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (focused) Color(0x33FFFFFF) else Color.Transparent, RoundedCornerShape(8.dp))
                        .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                        .focusProperties { canFocus = false }
                        .clickable(enabled = row.enabled) { onActivate(row) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // A checked row gets a tick and a disabled row is greyed out; the click above
                    // is disabled for it as well.
                    Text(
                        text = (if (row.checked) "✓ " else "") + row.title,
                        color = if (row.enabled) Color.White else Color(0xFF80828C),
                        fontSize = 18.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Rows that open a page end with a › after their value.
                    Text(
                        text = row.value + if (row.target != null) "  ›" else "",
                        color = Color(0xFFB8BAC5),
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}
