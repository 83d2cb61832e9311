/*
 * Shows the app settings in two panes driven by SettingsViewModel. The left list picks a
 * SettingsGroup, held only in local state, and the right list shows that group's entries from
 * settingsEntries. Entries are rebuilt from uiState on every composition and send SettingsAction
 * values back through dispatch; new state then flows back and rebuilds them. Export and import
 * results from document launchers go to exportSettings and importSettings in a coroutine. Status
 * messages, reset confirmation and import preview are state the screen renders and then dismisses
 * by dispatch. The danmaku group also gets two word-list editors with undo through a snackbar.
 */
package com.example.bilitv.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.model.AppStartPage
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.ImageQuality
import com.example.bilitv.core.model.NavigationOrder
import com.example.bilitv.core.model.PlaybackEndAction
import com.example.bilitv.core.model.PreferenceResetScope
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.UiTextSize
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoCardOpenMode
import com.example.bilitv.core.model.VideoCardSize
import com.example.bilitv.core.model.VideoScaleMode
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.TvDialogButton
import com.example.bilitv.core.ui.tvFocusable
import com.example.bilitv.feature.live.liveDefaultQualityChoices
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Settings: the groups on the left, the chosen group's entries on the right. A select entry moves
 * to its next option on each click. Export and import go through the system document picker; an
 * import is previewed and needs confirming, and so does a reset.
 */
@Composable
fun SettingsScreen(
    onNavigate: (String) -> Unit = {},
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Delegated, so every read in this composition sees the latest collected state.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The selection lives only in this composition and starts on GENERAL each time the screen
    // enters composition.
    var selectedGroup by remember { mutableStateOf(SettingsGroup.GENERAL) }
    // A cancelled picker gives a null uri and nothing happens. The work runs in the composition's
    // scope, which is cancelled when the screen leaves composition.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { exportSettings(viewModel, context, uri, snackbarHostState) }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importSettings(context, uri, viewModel, snackbarHostState) }
    }
    // Read once per context. A failing lookup, or a null versionName, yields empty version text.
    val appVersion = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }
    // Rebuilt on each composition, so each entry shows the current value and its lambdas capture
    // the current state.
    val entries = settingsEntries(
        state = state,
        dispatch = viewModel::dispatch,
        onLogin = { onNavigate("login") },
        onExport = { exportLauncher.launch("settings-backup.json") },
        onImport = { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) },
        appVersion = appVersion,
    )

    // Each status message is shown once and then cleared.
    LaunchedEffect(state.statusMessage) {
        // A null message ends the effect. Because the effect is keyed on the message, a new
        // message restarts it and cancels a snackbar still waiting.
        val message = state.statusMessage ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so DismissStatus
        // follows the display.
        snackbarHostState.showSnackbar(message)
        // Clearing the message moves the key to null, so an identical later message counts as a
        // change and is shown again.
        viewModel.dispatch(SettingsAction.DismissStatus)
    }

    Box(modifier = Modifier.fillMaxSize().background(BiliColors.background)) {
        Row(modifier = Modifier.fillMaxSize()) {
            // The group list has a fixed 180dp width; the entry pane takes the rest through
            // weight.
            LazyColumn(
                modifier = Modifier.width(180.dp).fillMaxHeight().background(BiliColors.surface).padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keyed by enum name; a click only changes the local selection and dispatches
                // nothing.
                items(SettingsGroup.entries, key = { it.name }) { group ->
                    SettingsRow(
                        title = group.label,
                        value = null,
                        selected = group == selectedGroup,
                        onClick = { selectedGroup = group },
                    )
                }
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 32.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item(key = "title") {
                    Text(selectedGroup.label, color = BiliColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                // The reading notice is shown above the entries, which stay visible meanwhile.
                if (state.preferencesReading) {
                    item(key = "reading") { Text("正在读取设置…", color = BiliColors.textSecondary, fontSize = 14.sp) }
                }
                // A failed read shows the error as a row whose click dispatches RetryPreferences.
                state.preferencesError?.let { error ->
                    item(key = "error") {
                        SettingsRow(title = error, value = "重试", onClick = { viewModel.dispatch(SettingsAction.RetryPreferences) })
                    }
                }
                // Filtered on each composition. The keys are entry ids, so ids must be unique
                // among the entries shown.
                items(entries.filter { it.group == selectedGroup }, key = { it.entry.id }) { grouped ->
                    SettingEntryRow(grouped.entry)
                }
                // The word editors appear only in the danmaku group, after its regular entries.
                if (selectedGroup == SettingsGroup.DANMAKU) {
                    items(DanmakuWordRuleMode.entries, key = { it.name }) { mode ->
                        val words = if (mode.exact) state.danmakuExactBlockedWords else state.danmakuContainsBlockedWords
                        val setWords: (List<String>) -> Unit = { list ->
                            viewModel.dispatch(
                                if (mode.exact) SettingsAction.SetDanmakuExactBlockedWords(list)
                                else SettingsAction.SetDanmakuContainsBlockedWords(list)
                            )
                        }
                        // onAdd appends to the list as of this composition. onDelete uses List
                        // minus, which removes only the first equal entry, then offers undo.
                        BlockedWordsEditor(
                            title = mode.title,
                            words = words,
                            onAdd = { word -> setWords(words + word) },
                            onDelete = { word ->
                                setWords(words - word)
                                scope.launch {
                                    // Undo reads the view model's latest state rather than the
                                    // captured words, so changes made after the delete are kept.
                                    // The word is appended at the end, so deleting b from [a, b,
                                    // c] and undoing gives [a, c, b].
                                    showDeleteUndoSnackbar(snackbarHostState, word, { _ ->
                                        val latest = viewModel.uiState.value
                                        val current = if (mode.exact) latest.danmakuExactBlockedWords else latest.danmakuContainsBlockedWords
                                        setWords(current + word)
                                    }, words)
                                }
                            },
                        )
                    }
                }
            }
        }
        // Drawn last inside the box, so snackbars appear at the bottom over both panes.
        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // Shown while the flag is set. Dismissing and the cancel button both send
    // CancelPreferenceReset, and only the confirm button resets.
    if (state.showPreferenceResetConfirmation) {
        AlertDialog(
            onDismissRequest = { viewModel.dispatch(SettingsAction.CancelPreferenceReset) },
            confirmButton = { TvDialogButton("恢复默认", { viewModel.dispatch(SettingsAction.ConfirmPreferenceReset) }) },
            dismissButton = { TvDialogButton("取消", { viewModel.dispatch(SettingsAction.CancelPreferenceReset) }) },
            title = { Text("恢复默认设置？") },
            text = { Text("将把“${state.preferenceResetScope.label}”恢复为默认值。") },
            containerColor = BiliColors.surfaceDeep,
            titleContentColor = BiliColors.textPrimary,
            textContentColor = BiliColors.textPrimary,
        )
    }
    // Shown while a preview exists. With no changed fields it says the backup matches; with two
    // fields it shows the count 2 and both names joined.
    state.settingsImportPreview?.let { preview ->
        AlertDialog(
            onDismissRequest = { viewModel.dispatch(SettingsAction.CancelSettingsImport) },
            confirmButton = { TvDialogButton("导入", { viewModel.dispatch(SettingsAction.ConfirmSettingsImport) }) },
            dismissButton = { TvDialogButton("取消", { viewModel.dispatch(SettingsAction.CancelSettingsImport) }) },
            title = { Text("导入设置？") },
            text = {
                Text(
                    if (preview.changedFields.isEmpty()) "备份与当前设置相同。"
                    else "将更改 ${preview.changedFields.size} 项：${preview.changedFields.joinToString("、")}"
                )
            },
            containerColor = BiliColors.surfaceDeep,
            titleContentColor = BiliColors.textPrimary,
            textContentColor = BiliColors.textPrimary,
        )
    }
}

@Composable
private fun SettingEntryRow(entry: SettingEntry) {
    // Action, Select and Toggle rows are clickable, and Info passes a null onClick. A select click
    // cycles: with options [A, B, C], value B picks C and C wraps to A. A value not in the options
    // has index -1, so it picks A.
    when (entry) {
        is SettingEntry.Action -> SettingsRow(entry.title, entry.value, onClick = entry.onClick)
        is SettingEntry.Info -> SettingsRow(entry.title, entry.value, onClick = null)
        is SettingEntry.Select -> SettingsRow(entry.title, entry.value, onClick = {
            // The next option after the current one; an unlisted value starts at the first.
            val next = (entry.options.indexOf(entry.value) + 1) % entry.options.size
            entry.onSelected(entry.options[next])
        })
        is SettingEntry.Toggle -> SettingsRow(entry.title, if (entry.enabled) "开" else "关", onClick = entry.onToggle)
    }
}

/**
 * selected only highlights the row's background; the group list is the only caller that sets it.
 */
@Composable
private fun SettingsRow(
    title: String,
    value: String?,
    selected: Boolean = false,
    onClick: (() -> Unit)?,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Clip and background come before the click handling, so the focused shape matches the rounded
    // card.
    val base = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(if (selected) BiliColors.cardFocused else BiliColors.card)
    // Only rows with an onClick get tvFocusable, so an Info row has no click handling.
    Row(
        modifier = (if (onClick != null) base.tvFocusable(interactionSource, onClick, 8.dp) else base)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title pushes the value to the end of the row.
        Text(title, color = BiliColors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // Group rows pass a null value and show the title alone.
        if (value != null) Text(value, color = BiliColors.textSecondary, fontSize = 14.sp)
    }
}

@Composable
private fun BlockedWordsEditor(
    title: String,
    words: List<String>,
    onAdd: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Remembered per editor item; the items are keyed by mode name, so each mode keeps its own
    // draft.
    var draft by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The title carries the current word count.
        Text("$title（${words.size}）", color = BiliColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = draft, onValueChange = { draft = it }, singleLine = true, modifier = Modifier.weight(1f))
            Box(modifier = Modifier.width(96.dp)) {
                // A blank draft is not added, but the field is cleared either way. A draft is not
                // trimmed, so it is added exactly as typed.
                SettingsRow("添加", null, onClick = {
                    if (draft.isNotBlank()) onAdd(draft)
                    draft = ""
                })
            }
        }
        // A click deletes the word; the snackbar offers to undo it.
        words.forEach { word -> SettingsRow(word, "删除", onClick = { onDelete(word) }) }
    }
}

/**
 * Exhaustive when over the enum, so a new ThemeMode constant won't compile until it gets a label
 * here; the other label functions work the same way.
 */
private fun themeLabel(mode: ThemeMode) = when (mode) {
    ThemeMode.DARK -> "深色"
    ThemeMode.LIGHT -> "浅色"
    ThemeMode.CLASSIC -> "经典"
    ThemeMode.SYSTEM -> "跟随系统"
}

private fun textSizeLabel(size: UiTextSize) = when (size) {
    UiTextSize.SMALL -> "小"
    UiTextSize.STANDARD -> "标准"
    UiTextSize.LARGE -> "大"
    UiTextSize.EXTRA_LARGE -> "超大"
}

private fun imageQualityLabel(quality: ImageQuality) = when (quality) {
    ImageQuality.AUTO -> "自动"
    ImageQuality.ORIGINAL -> "原图"
}

private fun startPageLabel(page: AppStartPage) = when (page) {
    AppStartPage.HOME -> "首页"
    AppStartPage.CATEGORY -> "分类"
    AppStartPage.LIVE -> "直播"
    AppStartPage.DYNAMIC -> "动态"
    AppStartPage.MINE -> "我的"
}

private fun subtitleModeLabel(mode: SubtitleMode) = when (mode) {
    SubtitleMode.OFF -> "关闭"
    SubtitleMode.ON -> "开启"
    SubtitleMode.AUTO -> "自动"
}

/**
 * The first element is the stored value and the second the label; a stored value not listed here
 * is shown as it is.
 */
private val DANMAKU_DENSITY_LABELS = listOf("sparse" to "稀疏", "standard" to "标准", "dense" to "密集")
/**
 * Megabyte limits; 0 is labelled "自动" by the image cache entry.
 */
private val IMAGE_CACHE_LIMITS = listOf(0, 100, 300, 500)
/**
 * Shared by playback speed, danmaku size and danmaku speed. times prints the float as it is, so 1f
 * shows "1.0x" and 0.75f "0.75x".
 */
private val SCALE_OPTIONS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
/**
 * 20..100 step 10 gives nine values, from 0.2 to 1.0.
 */
private val OPACITY_OPTIONS = (20..100 step 10).map { it / 100f }

/**
 * Rounds, so a float product slightly off a whole number still prints as a whole percent.
 */
private fun percent(value: Float) = "${(value * 100).roundToInt()}%"
private fun times(value: Float) = "${value}x"
private fun seconds(value: Int) = "$value 秒"

/** A select whose options are values shown by [label]; picking a label dispatches its value. */
private fun <T> select(id: String, title: String, value: T, options: List<T>, label: (T) -> String, onSelected: (T) -> Unit) =
    SettingEntry.Select(id, title, label(value), options.map(label)) { picked ->
        options.firstOrNull { label(it) == picked }?.let(onSelected)
    }

/**
 * Every entry, tagged with its group. Rebuilt from state on each call, so each entry shows the
 * current value and dispatches from it.
 */
internal fun settingsEntries(
    state: SettingsUiState,
    dispatch: (SettingsAction) -> Unit,
    onLogin: () -> Unit,
    onExport: () -> Unit,
    onImport: () -> Unit,
    appVersion: String,
): List<GroupedEntry> {
    // The order within each list is the order the entries show in their group.
    val general = listOf(
        select("theme", "主题", state.themeMode, ThemeMode.entries, ::themeLabel) { dispatch(SettingsAction.ChangeThemeMode(it)) },
        select("text-size", "文字大小", state.uiTextSize, UiTextSize.entries, ::textSizeLabel) {
            dispatch(SettingsAction.ChangeUiTextSize(it))
        },
        select("card-size", "卡片大小", state.videoCardSize, VideoCardSize.entries, { it.label }) {
            dispatch(SettingsAction.ChangeVideoCardSize(it))
        },
        select("card-open", "点击卡片", state.videoCardOpenMode, VideoCardOpenMode.entries, { it.label }) {
            dispatch(SettingsAction.ChangeVideoCardOpenMode(it))
        },
        SettingEntry.Toggle("card-views", "卡片显示播放量", state.showCardViewCount) { dispatch(SettingsAction.ToggleCardViewCount) },
        SettingEntry.Toggle("card-duration", "卡片显示时长", state.showCardDuration) { dispatch(SettingsAction.ToggleCardDuration) },
        SettingEntry.Toggle("card-date", "卡片显示发布日期", state.showCardPublishDate) { dispatch(SettingsAction.ToggleCardPublishDate) },
        select("image-quality", "图片质量", state.imageQuality, ImageQuality.entries, ::imageQualityLabel) {
            dispatch(SettingsAction.ChangeImageQuality(it))
        },
        SettingEntry.Toggle("fullscreen", "全屏显示", state.fullscreenApp) {
            // Unlike the other toggles, which send parameterless actions, this one sends the
            // negation of the current value.
            dispatch(SettingsAction.ChangeFullscreenApp(!state.fullscreenApp))
        },
        select("start-page", "启动页", state.defaultStartPage, AppStartPage.entries, ::startPageLabel) {
            dispatch(SettingsAction.ChangeDefaultStartPage(it))
        },
        select("nav-order", "导航顺序", state.navigationOrder, NavigationOrder.entries, { it.label }) {
            dispatch(SettingsAction.ChangeNavigationOrder(it))
        },
    )
    // Quality, codec and play mode are plain string selects: the stored string must equal a listed
    // option to cycle from it, otherwise a click picks the first option.
    val play = listOf(
        SettingEntry.Select("quality", "默认清晰度", state.defaultQuality, listOf("自动", "480P", "720P", "1080P", "1080P 高码率", "4K")) {
            dispatch(SettingsAction.ChangeQuality(it))
        },
        SettingEntry.Select("codec", "编码偏好", state.codecPreference, listOf("AUTO", "AVC", "HEVC")) {
            dispatch(SettingsAction.ChangeCodecPreference(it))
        },
        select("audio-track", "音轨", state.audioTrackPreference, AudioTrackPreference.entries, { it.label }) {
            dispatch(SettingsAction.ChangeAudioTrackPreference(it))
        },
        select("audio-leveling", "音量均衡", state.audioLevelingMode, AudioLevelingMode.entries, { it.label }) {
            dispatch(SettingsAction.ChangeAudioLevelingMode(it))
        },
        select("aspect", "画面比例", state.videoAspectRatio, VideoAspectRatio.entries, { it.label }) {
            dispatch(SettingsAction.ChangeVideoAspectRatio(it))
        },
        select("scale", "画面缩放", state.videoScaleMode, VideoScaleMode.entries, { it.label }) {
            dispatch(SettingsAction.ChangeVideoScaleMode(it))
        },
        select("speed", "播放速度", state.playbackSpeed, SCALE_OPTIONS, ::times) { dispatch(SettingsAction.ChangePlaybackSpeed(it)) },
        SettingEntry.Toggle("remember-speed", "记住播放速度", state.rememberPlaybackSpeed) {
            dispatch(SettingsAction.ToggleRememberPlaybackSpeed)
        },
        SettingEntry.Toggle("resume", "继续上次播放", state.resumePlayback) { dispatch(SettingsAction.ToggleResumePlayback) },
        SettingEntry.Select("play-mode", "播放模式", state.defaultPlayMode, listOf("顺序播放", "列表循环", "单集循环")) {
            dispatch(SettingsAction.ChangeDefaultPlayMode(it))
        },
        select("end-action", "播放结束后", state.playbackEndAction, PlaybackEndAction.entries, { it.label }) {
            dispatch(SettingsAction.ChangePlaybackEndAction(it))
        },
        select("coins", "默认投币数", state.defaultCoinNumber, listOf(1, 2), { "$it 枚" }) {
            dispatch(SettingsAction.ChangeDefaultCoinNumber(it))
        },
        SettingEntry.Toggle("confirm-exit", "退出播放前确认", state.confirmPlaybackExit) { dispatch(SettingsAction.ToggleConfirmPlaybackExit) },
    )
    // Live quality labels come from the liveDefaultQualityChoices pairs, and an unmatched value
    // shows "自动". The line index runs 0 to 4, with 0 labelled "自动" and 1 to 4 as "线路1" to "线路4".
    val live = listOf(
        select(
            "live-quality",
            "直播清晰度",
            state.liveDefaultQuality,
            liveDefaultQualityChoices.map { it.first },
            { qn -> liveDefaultQualityChoices.firstOrNull { it.first == qn }?.second ?: "自动" },
        ) { dispatch(SettingsAction.ChangeLiveDefaultQuality(it)) },
        select("live-line", "直播线路", state.liveDefaultLineIndex, (0..4).toList(), { if (it == 0) "自动" else "线路$it" }) {
            dispatch(SettingsAction.ChangeLiveDefaultLineIndex(it))
        },
        select("live-aspect", "直播画面比例", state.liveAspectRatio, VideoAspectRatio.entries, { it.label }) {
            dispatch(SettingsAction.ChangeLiveAspectRatio(it))
        },
        SettingEntry.Toggle("live-reconnect", "卡顿时自动重连", state.autoReconnectLive) { dispatch(SettingsAction.ToggleAutoReconnectLive) },
    )
    // Seek steps and the controls hide delay are whole seconds drawn from fixed lists.
    val control = listOf(
        select("remote-seek", "遥控器快进快退", state.remoteSeekSeconds, listOf(5, 10, 15, 30), ::seconds) {
            dispatch(SettingsAction.ChangeRemoteSeekSeconds(it))
        },
        select("touch-seek", "触控快进快退", state.touchSeekSeconds, listOf(5, 10, 15, 30), ::seconds) {
            dispatch(SettingsAction.ChangeTouchSeekSeconds(it))
        },
        SettingEntry.Toggle("continuous-ff", "长按连续快进", state.continuousFastForward) {
            dispatch(SettingsAction.ToggleContinuousFastForward)
        },
        SettingEntry.Toggle("double-tap", "双击快进快退", state.doubleTapToSeekEnabled) { dispatch(SettingsAction.ToggleDoubleTapToSeek) },
        select("controls-hide", "控制栏自动隐藏", state.controlsHideSeconds, listOf(5, 10, 15), ::seconds) {
            dispatch(SettingsAction.ChangeControlsHideSeconds(it))
        },
        SettingEntry.Toggle("simple-keys", "简化按键", state.simpleKeyMode) { dispatch(SettingsAction.ToggleSimpleKeyMode) },
        SettingEntry.Toggle("page-buttons", "显示分P按钮", state.showPageButtons) { dispatch(SettingsAction.ToggleShowPageButtons) },
        SettingEntry.Toggle("seek-buttons", "显示快进按钮", state.showSeekButtons) { dispatch(SettingsAction.ToggleShowSeekButtons) },
        SettingEntry.Toggle("danmaku-button", "显示弹幕按钮", state.showDanmakuButton) { dispatch(SettingsAction.ToggleShowDanmakuButton) },
        SettingEntry.Toggle("bottom-progress", "底部进度条", state.showBottomProgress) { dispatch(SettingsAction.ToggleShowBottomProgress) },
    )
    // Opacity, size, speed and area all reuse shared option lists; density maps its stored strings
    // through DANMAKU_DENSITY_LABELS.
    val danmaku = listOf(
        SettingEntry.Toggle("danmaku", "弹幕", state.danmakuEnabled) { dispatch(SettingsAction.ToggleDanmaku) },
        SettingEntry.Toggle("danmaku-scroll", "滚动弹幕", state.danmakuScrollEnabled) { dispatch(SettingsAction.ToggleDanmakuScroll) },
        SettingEntry.Toggle("danmaku-top", "顶部弹幕", state.danmakuTopEnabled) { dispatch(SettingsAction.ToggleDanmakuTop) },
        SettingEntry.Toggle("danmaku-bottom", "底部弹幕", state.danmakuBottomEnabled) { dispatch(SettingsAction.ToggleDanmakuBottom) },
        SettingEntry.Toggle("danmaku-color", "彩色弹幕", state.danmakuColorEnabled) { dispatch(SettingsAction.ToggleDanmakuColor) },
        SettingEntry.Toggle("danmaku-low-power", "弹幕低功耗", state.danmakuLowPowerMode) { dispatch(SettingsAction.ToggleDanmakuLowPowerMode) },
        select("danmaku-opacity", "弹幕不透明度", state.danmakuOpacity, OPACITY_OPTIONS, ::percent) {
            dispatch(SettingsAction.ChangeDanmakuOpacity(it))
        },
        select(
            "danmaku-density",
            "弹幕密度",
            state.danmakuDensity,
            DANMAKU_DENSITY_LABELS.map { it.first },
            { value -> DANMAKU_DENSITY_LABELS.firstOrNull { it.first == value }?.second ?: value },
        ) { dispatch(SettingsAction.ChangeDanmakuDensity(it)) },
        select("danmaku-filter", "智能屏蔽", state.danmakuSmartFilterLevel, DanmakuSmartFilterLevel.entries, { it.label }) {
            dispatch(SettingsAction.ChangeDanmakuSmartFilterLevel(it))
        },
        select("danmaku-size", "弹幕字号", state.danmakuSizeScale, SCALE_OPTIONS, ::times) {
            dispatch(SettingsAction.ChangeDanmakuSizeScale(it))
        },
        select("danmaku-speed", "弹幕速度", state.danmakuSpeedScale, SCALE_OPTIONS, ::times) {
            dispatch(SettingsAction.ChangeDanmakuSpeedScale(it))
        },
        select("danmaku-area", "弹幕显示区域", state.danmakuScreenAreaPercent, DANMAKU_SCREEN_AREA_OPTIONS.toList(), { "$it%" }) {
            dispatch(SettingsAction.ChangeDanmakuScreenArea(it))
        },
    )
    // Language selects store the shown text itself; the secondary one also offers "不选择" as its
    // first option.
    val subtitle = listOf(
        select("subtitle-mode", "字幕", state.subtitleMode, SubtitleMode.entries, ::subtitleModeLabel) {
            dispatch(SettingsAction.ChangeSubtitleMode(it))
        },
        SettingEntry.Select("subtitle-lang", "字幕语言", state.subtitleLanguage, listOf("中文", "英文", "日文")) {
            dispatch(SettingsAction.ChangeSubtitleLang(it))
        },
        SettingEntry.Select("subtitle-lang-2", "次选字幕语言", state.subtitleSecondaryLanguage, listOf("不选择", "中文", "英文", "日文")) {
            dispatch(SettingsAction.ChangeSubtitleSecondaryLang(it))
        },
        select("subtitle-size", "字幕字号", state.subtitleFontSize, listOf(70, 80, 90, 100, 110, 120, 140, 160, 180), { "$it%" }) {
            dispatch(SettingsAction.ChangeSubtitleFontSize(it))
        },
        SettingEntry.Toggle("subtitle-outline", "字幕描边", state.subtitleOutlineEnabled) { dispatch(SettingsAction.ToggleSubtitleOutline) },
        select("subtitle-background", "字幕背景不透明度", state.subtitleBackgroundAlpha, OPACITY_OPTIONS, ::percent) {
            dispatch(SettingsAction.ChangeSubtitleBackgroundAlpha(it))
        },
        SettingEntry.Toggle("subtitle-ai", "自动打开 AI 字幕", state.aiSubtitleAuto) { dispatch(SettingsAction.ToggleAiSubtitleAuto) },
    )
    // The account entries depend on login state: an info row plus switch and logout actions when
    // logged in, otherwise only a login action.
    val account = buildList {
        if (state.isLoggedIn) {
            // Shows the user name, else the user id, else empty text.
            add(SettingEntry.Info("account", "当前账号", state.userName ?: state.userId.orEmpty()))
            // Every saved account except the current one gets a switch action. Putting the user id
            // into the entry id keeps the list keys distinct, and while a switch runs each of
            // these rows shows the busy label.
            state.savedAccounts.filter { it.userId != state.userId }.forEach { account ->
                add(SettingEntry.Action("switch-${account.userId}", "切换到 ${account.userName}", if (state.isSwitchingAccount) "切换中…" else "") {
                    dispatch(SettingsAction.SwitchAccount(account.userId))
                })
            }
            // Shows a busy label while logging out; the click still dispatches Logout.
            add(SettingEntry.Action("logout", "退出登录", if (state.isLoggingOut) "正在退出…" else "") { dispatch(SettingsAction.Logout) })
        } else {
            // The login entry only calls onLogin, which navigates to the login route.
            add(SettingEntry.Action("login", "登录", "扫码登录", onLogin))
        }
    }
    // The reset entry only requests a reset for the chosen scope; the confirmation dialog on the
    // screen performs it.
    val storage = listOf(
        select("cache-category", "缓存类别", state.cacheCategory, CacheCategory.entries, { it.label }) {
            dispatch(SettingsAction.ChangeCacheCategory(it))
        },
        SettingEntry.Action("clear-cache", "清除缓存", state.cacheStatus) { dispatch(SettingsAction.ClearCache) },
        select("image-cache", "图片缓存上限", state.imageCacheLimitMb, IMAGE_CACHE_LIMITS, { if (it == 0) "自动" else "$it MB" }) {
            dispatch(SettingsAction.ChangeImageCacheLimitMb(it))
        },
        SettingEntry.Action("export", "导出设置", "JSON 文件", onExport),
        SettingEntry.Action("import", "导入设置", "64 KB 以内", onImport),
        select("reset-scope", "恢复默认范围", state.preferenceResetScope, PreferenceResetScope.entries, { it.label }) {
            dispatch(SettingsAction.ChangePreferenceResetScope(it))
        },
        SettingEntry.Action("reset", "恢复默认设置", state.preferenceResetScope.label) { dispatch(SettingsAction.RequestPreferenceReset) },
    )
    // The version comes from the caller and may be empty.
    val about = listOf(SettingEntry.Info("version", "版本", appVersion))
    // The order of concatenation fixes the order within each group; the left list's group order
    // comes from SettingsGroup.entries.
    return general.map { GroupedEntry(SettingsGroup.GENERAL, it) } +
        play.map { GroupedEntry(SettingsGroup.PLAY, it) } +
        live.map { GroupedEntry(SettingsGroup.LIVE, it) } +
        control.map { GroupedEntry(SettingsGroup.CONTROL, it) } +
        danmaku.map { GroupedEntry(SettingsGroup.DANMAKU, it) } +
        subtitle.map { GroupedEntry(SettingsGroup.SUBTITLE, it) } +
        account.map { GroupedEntry(SettingsGroup.ACCOUNT, it) } +
        storage.map { GroupedEntry(SettingsGroup.STORAGE, it) } +
        about.map { GroupedEntry(SettingsGroup.ABOUT, it) }
}
