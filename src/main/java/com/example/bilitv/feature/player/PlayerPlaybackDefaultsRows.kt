/*
 * Builds the player's "default preferences" panel from one table of definitions. Each definition
 * reads a typed value out of UserPreferences, shows it as a string key, and maps a chosen key back
 * to the typed value before calling the matching store updater. playbackDefaultsRows turns the
 * table into PanelRowDef rows whose actions call viewModel.savePlaybackDefault with the row id and
 * option key. While the defaults are unreadable or still loading, it returns a single retry or
 * waiting row instead. playbackDefaultSelectedOptionId answers which key is current for one row,
 * using the same lookup.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuScreenArea
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.PlaybackEndAction
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoScaleMode

// Options are keyed by the string form of their typed value; the writer maps the key back to the value.
private fun <T> defaultChoice(
    id: String,
    title: String,
    group: String,
    values: List<Pair<String, T>>,
    selected: (UserPreferences) -> T,
    help: String? = null,
    write: suspend (UserPreferencesStore, T) -> Unit
): PlaybackDefaultDefinition = PlaybackDefaultDefinition(
    "default_$id",
    "$title（默认）",
    group,
    values.map { (label, value) -> label to value.toString() },
    { selected(it).toString() },
    { store, updated ->
        val value = values.first { it.second.toString() == updated }.second
        // The key is matched with first over the option list, so a key that matches no option
        // throws NoSuchElementException instead of writing. If two options share a string form,
        // the earlier one wins. For example, with onOff the key "true" resolves to the Boolean
        // true before updateX is called.
        write(store, value)
    },
    help
)

/**
 * The stored keys are "false" and "true". The labels are only for display.
 */
private val onOff = listOf("关闭" to false, "开启" to true)
/**
 * The range 20..100 step 10 gives nine options, from 20% to 100%, which become the floats 0.2 to
 * 1.0. The keys are the Float strings, so a saved value must print exactly as one of these, such
 * as "0.3", to show as selected.
 */
private val opacityValues = (20..100 step 10).map { "$it%" to it / 100f }
/**
 * The seven percentages become the scale factors 0.5 to 2.0. Danmaku size and speed share this
 * list, so changing it affects both rows.
 */
private val danmakuScaleValues = listOf(50, 75, 100, 125, 150, 175, 200).map { "$it%" to it / 100f }
/**
 * The values are whole seconds stored as Int. Remote seek and touch seek share this list.
 */
private val seekStepValues = listOf(5, 10, 15, 30).map { "${it}秒" to it }
/**
 * These are language codes with display labels. The secondary-language row puts a 不选择 option in
 * front of this same list.
 */
private val languageValues = listOf("中文" to "zh-Hans", "英文" to "en", "日文" to "ja")

/**
 * Row ids come from defaultChoice, which prefixes them with "default_". Lookups by row id must use
 * the prefixed form, such as "default_quality", and the audio-leveling special case below depends
 * on that. The list order is the row order handed to the panel. play_mode stores the enum name,
 * not the enum. dm_area swaps each choices pair so that second is the label and first is the
 * value.
 */
internal val playbackDefaultDefinitions: List<PlaybackDefaultDefinition> = listOf(
    defaultChoice("quality", "清晰度", "picture", listOf("自动" to 0, "4K" to 120, "1080P 高码率" to 112, "1080P" to 80, "720P" to 64, "480P" to 32), { it.defaultQuality }, "新打开视频使用此偏好，实际画质仍受视频、账号及设备能力限制。") { s, v -> s.updateDefaultQuality(v) },
    defaultChoice("codec", "编码偏好", "picture", listOf("自动" to "AUTO", "AVC（推荐）" to "AVC", "HEVC" to "HEVC"), { it.codecPreference }, "保存的是编码偏好，实际解码和兼容回退请查看播放信息。") { s, v -> s.updateCodecPreference(v) },
    defaultChoice("audio_track", "音轨偏好", "picture", AudioTrackPreference.entries.map { it.label to it }, { it.audioTrackPreference }, "实际音轨由视频和设备能力决定，兼容回退不会伪造高音质。") { s, v -> s.updateAudioTrackPreference(v) },
    defaultChoice("audio_leveling", "音量增强", "picture", AudioLevelingMode.entries.map { it.label to it }, { it.audioLevelingMode }, "设备不支持音效时保持原音；保存偏好不表示音效已被设备应用。") { s, v -> s.updateAudioLevelingMode(v) },
    defaultChoice("aspect", "视频比例", "picture", VideoAspectRatio.entries.map { it.label to it }, { it.videoAspectRatio }, "当前视频的单独选择保持不变，新打开视频使用此默认值。") { s, v -> s.updateVideoAspectRatio(v) },
    defaultChoice("scale", "画面缩放", "picture", VideoScaleMode.entries.map { it.label to it }, { it.videoScaleMode }, "裁切填充会丢失画面边缘，拉伸会改变形状。") { s, v -> s.updateVideoScaleMode(v) },
    defaultChoice("speed", "播放倍速", "behavior", listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f).map { "${it}x" to it }, { it.playbackSpeed }, "开启记住最近倍速时，当前视频的倍速也会更新此默认值。") { s, v -> s.updatePlaybackSpeed(v) },
    defaultChoice("remember_speed", "记住最近倍速", "behavior", onOff, { it.rememberPlaybackSpeed }) { s, v -> s.updateRememberPlaybackSpeed(v) },
    defaultChoice("resume", "断点续播", "behavior", onOff, { it.resumePlayback }) { s, v -> s.updateResumePlayback(v) },
    defaultChoice("play_mode", "播放模式", "behavior", PlayMode.entries.map { it.label to it.name }, { it.defaultPlayMode }, "当前视频已单独选择模式时，默认偏好不会覆盖本次选择。") { s, v -> s.updateDefaultPlayMode(v) },
    defaultChoice("end_action", "队列结束后", "behavior", PlaybackEndAction.entries.map { it.label to it }, { it.playbackEndAction }, "仅在顺序模式的队列末尾生效，循环模式继续循环。") { s, v -> s.updatePlaybackEndAction(v) },
    defaultChoice("coin_number", "投币数量", "interaction", listOf("1枚" to 1, "2枚" to 2), { it.defaultCoinNumber }, "只作为确认页初始数量；投币提交不可撤回。") { s, v -> s.updateDefaultCoinNumber(v) },

    defaultChoice("remote_seek", "遥控器快进步长", "control", seekStepValues, { it.remoteSeekSeconds }) { s, v -> s.updateRemoteSeekSeconds(v) },
    defaultChoice("continuous_seek", "长按连续快进", "control", onOff, { it.continuousFastForward }, "松键、暂停、离开窗口后停止，设备按键时序仍需实体遥控器验证。") { s, v -> s.updateContinuousFastForward(v) },
    defaultChoice("controls_hide", "控制栏自动隐藏", "control", listOf(5, 10, 15).map { "${it}秒" to it }, { it.controlsHideSeconds }, "打开设置期间保持显示，不因导航自动收起。") { s, v -> s.updateControlsHideSeconds(v) },
    defaultChoice("confirm_exit", "退出播放二次确认", "control", onOff, { it.confirmPlaybackExit }) { s, v -> s.updateConfirmPlaybackExit(v) },
    defaultChoice("simple_keys", "简化播放器按键", "control", onOff, { it.simpleKeyMode }, "简化控制栏仍保留播放设置入口。") { s, v -> s.updateSimpleKeyMode(v) },
    defaultChoice("show_page_buttons", "显示上一/下一P", "control", onOff, { it.showPageButtons }) { s, v -> s.updateShowPageButtons(v) },
    defaultChoice("show_seek_buttons", "显示快进/快退", "control", onOff, { it.showSeekButtons }) { s, v -> s.updateShowSeekButtons(v) },
    defaultChoice("show_danmaku_button", "显示弹幕按钮", "control", onOff, { it.showDanmakuButton }) { s, v -> s.updateShowDanmakuButton(v) },
    defaultChoice("bottom_progress", "收起时显示底部进度", "control", onOff, { it.showBottomProgress }) { s, v -> s.updateShowBottomProgress(v) },
    defaultChoice("double_tap_seek", "触屏双击快进", "control", onOff, { it.doubleTapToSeekEnabled }, "保留平板操作，电视遥控器无需双击。") { s, v -> s.updateDoubleTapToSeekEnabled(v) },
    defaultChoice("touch_seek", "触屏双击步长", "control", seekStepValues, { it.touchSeekSeconds }) { s, v -> s.updateTouchSeekSeconds(v) },

    defaultChoice("danmaku", "弹幕开关", "danmaku", onOff, { it.danmakuEnabled }) { s, v -> s.updateDanmakuEnabled(v) },
    defaultChoice("dm_alpha", "弹幕透明度", "danmaku", opacityValues, { it.danmakuOpacity }) { s, v -> s.updateDanmakuOpacity(v) },
    defaultChoice("dm_size", "弹幕字号", "danmaku", danmakuScaleValues, { it.danmakuSizeScale }) { s, v -> s.updateDanmakuSizeScale(v) },
    defaultChoice("dm_speed", "弹幕速度", "danmaku", danmakuScaleValues, { it.danmakuSpeedScale }) { s, v -> s.updateDanmakuSpeedScale(v) },
    defaultChoice("dm_density", "弹幕密度", "danmaku", listOf("稀疏（12行）" to "sparse", "适中（8行）" to "standard", "密集（6行）" to "dense"), { it.danmakuDensity }, "默认档位为12/8/6行；当前视频另有10行，本次选择不会被默认存储压成8行。") { s, v -> s.updateDanmakuDensity(v) },
    defaultChoice("dm_area", "弹幕占屏范围", "danmaku", DanmakuScreenArea.choices.map { it.second to it.first }, { it.danmakuScreenAreaPercent }) { s, v -> s.updateDanmakuScreenArea(v) },
    defaultChoice("dm_low_power", "低功耗弹幕", "danmaku", onOff, { it.danmakuLowPowerMode }) { s, v -> s.updateDanmakuLowPowerMode(v) },
    defaultChoice("dm_scroll", "滚动弹幕", "danmaku", onOff, { it.danmakuScrollEnabled }) { s, v -> s.updateDanmakuScrollEnabled(v) },
    defaultChoice("dm_top", "顶部弹幕", "danmaku", onOff, { it.danmakuTopEnabled }) { s, v -> s.updateDanmakuTopEnabled(v) },
    defaultChoice("dm_bottom", "底部弹幕", "danmaku", onOff, { it.danmakuBottomEnabled }) { s, v -> s.updateDanmakuBottomEnabled(v) },
    defaultChoice("dm_color", "彩色弹幕", "danmaku", onOff, { it.danmakuColorEnabled }, "关闭后将彩色弹幕显示为白色。") { s, v -> s.updateDanmakuColorEnabled(v) },
    defaultChoice("dm_outline", "弹幕描边", "danmaku", onOff, { it.danmakuOutlineEnabled }, "黑色描边提升白色背景下的可读性；低功耗模式自动降级为阴影近似。") { s, v -> s.updateDanmakuOutlineEnabled(v) },
    defaultChoice("dm_smart_filter", "智能屏蔽", "danmaku", DanmakuSmartFilterLevel.entries.map { it.label to it }, { it.danmakuSmartFilterLevel }, "仅对含权重的点播弹幕生效，无权重弹幕不按此过滤。") { s, v -> s.updateDanmakuSmartFilterLevel(v) },

    defaultChoice("subtitle_mode", "字幕模式", "subtitle", listOf("关闭" to SubtitleMode.OFF, "开启" to SubtitleMode.ON, "自动" to SubtitleMode.AUTO), { it.subtitleMode }) { s, v -> s.updateSubtitleMode(v) },
    defaultChoice("subtitle_language", "字幕语言", "subtitle", languageValues, { it.subtitleLanguage }) { s, v -> s.updateSubtitleLanguage(v) },
    defaultChoice("subtitle_secondary", "次选字幕语言", "subtitle", listOf("不选择" to "") + languageValues, { it.subtitleSecondaryLanguage }, "备用选择语言，不是同时显示双语字幕。") { s, v -> s.updateSubtitleSecondaryLanguage(v) },
    defaultChoice("subtitle_ai", "自动模式含AI字幕", "subtitle", onOff, { it.aiSubtitleAuto }) { s, v -> s.updateAiSubtitleAuto(v) },
    defaultChoice("subtitle_size", "字幕字号", "subtitle", listOf(70, 80, 90, 100, 110, 120, 140, 160, 180).map { "$it%" to it }, { it.subtitleFontSize }) { s, v -> s.updateSubtitleFontSize(v) },
    defaultChoice("subtitle_background", "字幕背景透明度", "subtitle", opacityValues, { it.subtitleBackgroundAlpha }) { s, v -> s.updateSubtitleBackgroundAlpha(v) },
    defaultChoice("subtitle_outline", "字幕描边", "subtitle", onOff, { it.subtitleOutlineEnabled }) { s, v -> s.updateSubtitleOutlineEnabled(v) },
)

/**
 * The load error is checked before the cached defaults, so an error hides any defaults still held
 * in state. The function returns null for an error, for defaults not yet loaded, or for an unknown
 * row id. Otherwise it returns the same string key that the row's options use.
 */
fun playbackDefaultSelectedOptionId(state: PlayerUiState, rowId: String): String? {
    if (state.playbackDefaultsLoadError != null) return null
    val defaults = state.playbackDefaults ?: return null
    val definition = playbackDefaultDefinitions.firstOrNull { it.id == rowId } ?: return null
    return definition.selectedId(defaults)
}

/**
 * The function picks one of three outcomes. A load error gives a single retry row that dispatches
 * RetryPlaybackDefaults. Null defaults give a single waiting row with no actions. Loaded defaults
 * give one row per definition plus two summary rows.
 */
fun playbackDefaultsRows(uiState: PlayerUiState, viewModel: PlayerViewModel): List<PanelRowDef> {
    val defaults = uiState.playbackDefaults
    if (uiState.playbackDefaultsLoadError != null) {
        return listOf(
            PanelRowDef(
                "default_retry",
                "重试读取默认偏好",
                listOf("重试读取" to { viewModel.dispatch(PlayerAction.RetryPlaybackDefaults) }),
                "behavior",
                uiState.playbackDefaultsLoadError,
                listOf("retry")
            )
        )
    }
    // This is reached only without a load error, so the waiting row shows the fixed "please wait"
    // text and offers no actions.
    if (defaults == null) {
        return listOf(PanelRowDef("default_loading", "默认偏好", emptyList(), "behavior", uiState.playbackDefaultsLoadError ?: "正在读取设备默认偏好，请稍候。"))
    }
    // The current key is recomputed from defaults on every call, so the rows reflect whatever
    // state was passed in, not a cached selection.
    val rows = playbackDefaultDefinitions.map { definition ->
        val selected = definition.selectedId(defaults)
        // When the saved value matches no option, the raw key is shown with an "已存值：" prefix
        // instead of failing. For example, a danmaku opacity of 0.35 prints "0.35", which matches
        // none of the steps, so the title reads "已存值：0.35".
        val selectedLabel = definition.options.firstOrNull { it.second == selected }?.first ?: "已存值：$selected"
        // Each option label is paired with a lambda that saves that option's string key under this
        // row's id. The last argument lists the option keys in the same order as the actions. For
        // the audio-leveling row only, the help text gains a second line showing the current
        // audioLevelingStatus description.
        PanelRowDef(
            definition.id,
            "${definition.title} · $selectedLabel",
            definition.options.map { (label, value) ->
                label to { viewModel.savePlaybackDefault(definition.id, value) }
            },
            definition.groupId,
            if (definition.id == "default_audio_leveling") {
                "${definition.helpText.orEmpty()}\n当前播放：${uiState.audioLevelingStatus.description}"
            } else definition.helpText,
            definition.options.map { it.second }
        )
    }
    // The two word-list rows have no actions and only report how many entries each list holds.
    // They are appended after all definition rows, in the danmaku group.
    return rows + listOf(
        PanelRowDef(
            "default_exact_words",
            "精确屏蔽词（默认） · ${defaults.danmakuExactBlockedWords.size}项",
            emptyList(),
            "danmaku",
            "忽略英文大小写；每类最多100项，每项最多64字。"
        ),
        PanelRowDef(
            "default_contains_words",
            "包含关键词（默认） · ${defaults.danmakuContainsBlockedWords.size}项",
            emptyList(),
            "danmaku",
            "匹配包含此词的点播弹幕；保存完成后生效。"
        )
    )
}
