package com.example.bilitv.feature.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuScreenArea
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoScaleMode

/** The buttons of the control bar, in focus order; the setting flags decide which are shown. */
internal fun playerCtrlButtons(state: PlayerUiState): List<CtrlButton> = buildList {
    val playing = (state.playbackState as? PlaybackState.Ready)?.playing == true
    val full = !state.simpleKeyMode
    val hasQueue = state.queueSize > 1
    if (full && state.showPageButtons && hasQueue) add(CtrlButton(CtrlId.PREV, "上一个", Icons.Filled.KeyboardArrowLeft))
    if (full && state.showSeekButtons) add(CtrlButton(CtrlId.REWIND, "快退", text = "-${state.remoteSeekSeconds}s"))
    add(CtrlButton(CtrlId.PLAY_PAUSE, if (playing) "暂停" else "播放", if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow))
    if (full && state.showSeekButtons) add(CtrlButton(CtrlId.FAST_FORWARD, "快进", text = "+${state.remoteSeekSeconds}s"))
    if (full && state.showPageButtons && hasQueue) add(CtrlButton(CtrlId.NEXT, "下一个", Icons.Filled.KeyboardArrowRight))
    if (full) {
        add(CtrlButton(CtrlId.SPEED, "倍速", text = "${state.speed}x"))
        add(CtrlButton(CtrlId.MODE, "播放模式", text = state.playMode.label))
        if (state.showDanmakuButton) add(CtrlButton(CtrlId.DANMAKU, "弹幕", text = "弹", active = state.danmakuEnabled))
        if (!state.isPgc) {
            add(CtrlButton(CtrlId.LIKE, "点赞", Icons.Filled.ThumbUp, active = state.isLiked))
            add(CtrlButton(CtrlId.COIN, "投币", text = "币", active = state.isCoined))
            add(CtrlButton(CtrlId.FAV, "收藏", Icons.Filled.Star, active = state.isFavorite))
        }
        if (hasQueue) add(CtrlButton(CtrlId.EPISODES, if (state.collectionMode) "合集" else "选集", Icons.Filled.List))
        add(CtrlButton(CtrlId.QUALITY, "画质", text = state.quality))
    }
    add(CtrlButton(CtrlId.SETTINGS, "播放设置", Icons.Filled.Settings))
}

private fun checked(selected: Boolean, label: String): String = if (selected) "✓ $label" else label

private val onOffChoices = listOf(true to "开启", false to "关闭")

/** Subtitle offsets offered in the adjust page, -5 s to +5 s in 0.1 s steps. */
private val subtitleOffsetChoices = (-50..50).map { it * 100 }

private fun subtitleOffsetLabel(offsetMs: Int): String = when {
    offsetMs > 0 -> "延后 ${offsetMs / 1000f}秒"
    offsetMs < 0 -> "提前 ${-offsetMs / 1000f}秒"
    else -> "0.0秒"
}

/**
 * Rows of the settings drawer for the current video; the drawer groups them by id (settingGroups)
 * and the device-default rows by groupId. Rows are rebuilt from state, so their actions always
 * carry current values.
 */
internal fun playerPanelRows(
    state: PlayerUiState,
    viewModel: PlayerViewModel,
    diagnosticsExportLabel: String,
    onExportDiagnostics: () -> Unit,
): List<PanelRowDef> {
    val dispatch = viewModel::dispatch
    val rows = mutableListOf<PanelRowDef>()
    rows += PanelRowDef(
        "quality",
        "清晰度 · ${state.quality}",
        state.qualityOptions.map { option -> option.description to { dispatch(PlayerAction.ChangeQuality(option.qn, option.description)) } },
    )
    rows += PanelRowDef(
        "speed",
        "播放倍速 · ${state.speed}x",
        state.availableSpeeds.map { speed -> "${speed}x" to { dispatch(PlayerAction.ChangeSpeed(speed)) } },
    )
    rows += PanelRowDef(
        "ratio",
        "视频比例 · ${state.videoAspectRatio.label}",
        VideoAspectRatio.entries.map { ratio ->
            checked(ratio == state.videoAspectRatio, ratio.label) to { dispatch(PlayerAction.SetVideoAspectRatio(ratio)) }
        },
    )
    rows += PanelRowDef(
        "scale",
        "画面缩放 · ${state.videoScaleMode.label}",
        VideoScaleMode.entries.map { mode ->
            checked(mode == state.videoScaleMode, mode.label) to { dispatch(PlayerAction.SetVideoScaleMode(mode)) }
        },
    )
    rows += PanelRowDef(
        "audio",
        "音轨偏好 · ${state.audioTrackPreference.label}",
        AudioTrackPreference.entries.map { preference ->
            checked(preference == state.audioTrackPreference, preference.label) to {
                dispatch(PlayerAction.ChangeAudioTrackPreference(preference))
            }
        },
        helpText = audioTrackStatusText(state),
    )
    rows += PanelRowDef("audio_effect", "音量增强", emptyList(), helpText = state.audioLevelingStatus.description)
    rows += PanelRowDef(
        "subtitle",
        "字幕",
        listOf(SubtitleMode.OFF to "关闭", SubtitleMode.ON to "开启", SubtitleMode.AUTO to "自动").map { (mode, label) ->
            checked(mode == state.subtitleMode, label) to { dispatch(PlayerAction.SetSubtitleMode(mode)) }
        },
        helpText = subtitlePlaybackStatus(state),
    )
    rows += subtitleLanguageRow(state) { index -> dispatch(PlayerAction.SelectSubtitle(index)) }
    if (state.subtitleLoadError != null && state.subtitleMode != SubtitleMode.OFF) {
        rows += PanelRowDef(
            "sub_retry",
            "重新加载字幕",
            listOf("重新加载" to { dispatch(PlayerAction.SetSubtitleMode(state.subtitleMode)) }),
            helpText = state.subtitleLoadError,
        )
    }
    rows += PanelRowDef(
        "sub_size",
        "字幕字号",
        listOf(70, 80, 90, 100, 110, 120, 140, 160, 180).map { size -> "$size%" to { dispatch(PlayerAction.SetSubtitleFontSize(size)) } },
    )
    rows += PanelRowDef(
        "sub_background",
        "字幕背景透明度",
        (20..100 step 10).map { percent -> "$percent%" to { dispatch(PlayerAction.SetSubtitleBackgroundAlpha(percent / 100f)) } },
    )
    rows += PanelRowDef(
        "sub_outline",
        "字幕描边",
        onOffChoices.map { (enabled, label) ->
            checked(enabled == state.subtitleOutlineEnabled, label) to {
                if (enabled != state.subtitleOutlineEnabled) dispatch(PlayerAction.ToggleSubtitleOutline)
            }
        },
    )
    rows += PanelRowDef(
        "sub_offset",
        "字幕时间偏移",
        subtitleOffsetChoices.map { offset -> subtitleOffsetLabel(offset) to { dispatch(PlayerAction.SetSubtitleTimeOffsetMs(offset)) } },
        helpText = "延后表示字幕比画面晚出现；调整时即时预览。",
        optionIds = subtitleOffsetChoices.map { it.toString() },
    )
    rows += PanelRowDef(
        "danmaku",
        "弹幕",
        onOffChoices.map { (enabled, label) ->
            checked(enabled == state.danmakuEnabled, label) to {
                if (enabled != state.danmakuEnabled) dispatch(PlayerAction.ToggleDanmaku)
            }
        },
    )
    rows += PanelRowDef(
        "dm_alpha",
        "弹幕透明度",
        (20..100 step 10).map { percent -> "$percent%" to { dispatch(PlayerAction.SetDanmakuAlpha(percent / 100f)) } },
    )
    rows += PanelRowDef(
        "dm_size",
        "弹幕字号",
        listOf(50, 75, 100, 125, 150, 175, 200).map { percent -> "$percent%" to { dispatch(PlayerAction.SetDanmakuSizeScale(percent / 100f)) } },
    )
    rows += PanelRowDef(
        "dm_density",
        "弹幕密度",
        listOf(12, 10, 8, 6).map { lanes -> "${lanes}行" to { dispatch(PlayerAction.SetDanmakuLaneCount(lanes)) } },
    )
    rows += PanelRowDef(
        "dm_speed",
        "弹幕速度",
        listOf(50, 75, 100, 125, 150, 175, 200).map { percent -> "$percent%" to { dispatch(PlayerAction.SetDanmakuSpeedScale(percent / 100f)) } },
    )
    rows += PanelRowDef(
        "dm_area",
        "弹幕占屏范围",
        DanmakuScreenArea.choices.map { (percent, label) ->
            checked(percent == state.danmakuScreenAreaPercent, label) to { dispatch(PlayerAction.SetDanmakuScreenArea(percent)) }
        },
    )
    rows += PanelRowDef(
        "dm_outline",
        "弹幕描边",
        onOffChoices.map { (enabled, label) ->
            checked(enabled == state.danmakuOutlineEnabled, label) to { dispatch(PlayerAction.SetDanmakuOutline(enabled)) }
        },
    )
    rows += PanelRowDef(
        "mode",
        "播放模式",
        PlayMode.entries.map { mode -> mode.label to { dispatch(PlayerAction.SelectPlayMode(mode)) } },
    )
    if (!state.collectionMode && state.pages.size > 1) {
        rows += PanelRowDef(
            "episodes",
            "选集",
            state.pages.mapIndexed { index, page ->
                checked(index == state.currentPageIndex, "P${page.page} ${page.title}".trim()) to { dispatch(PlayerAction.SelectPage(index)) }
            },
        )
    }
    if (state.collectionMode) {
        val progress = state.collectionLoadProgress
        rows += PanelRowDef(
            "collection",
            "合集",
            if (progress?.loading == true) {
                listOf("取消合集加载" to { dispatch(PlayerAction.CancelCollectionLoad) })
            } else {
                listOf("打开合集列表" to { dispatch(PlayerAction.ShowCollectionQueue) })
            },
            helpText = progress?.let { "已加载 ${it.loadedCount}/${it.totalCount ?: "?"}" },
        )
    }
    rows += PanelRowDef("replay", "从头播放", listOf("从头播放" to { dispatch(PlayerAction.Replay) }))
    rows += PanelRowDef(
        "controls_layout",
        "锁定播放器按键",
        listOf("锁定" to { dispatch(PlayerAction.ToggleLock) }),
        helpText = "锁定后按返回键或菜单键解锁。",
    )
    rows += PanelRowDef(
        "remote_help",
        "遥控器说明",
        emptyList(),
        helpText = "左右 快退/快进（长按连续）  确认 播放/暂停  菜单 播放设置  返回 收起控制栏或退出",
    )
    if (!state.isPgc) {
        rows += PanelRowDef(
            "interaction",
            "点赞 / 投币 / 收藏",
            listOf(
                (if (state.isLiked) "已点赞" else "点赞") to { dispatch(PlayerAction.ToggleLike) },
                (if (state.isCoined) "已投币" else "投币") to { dispatch(PlayerAction.ToggleCoin) },
                (if (state.isFavorite) "已收藏" else "收藏") to { dispatch(PlayerAction.ToggleFavorite) },
            ),
        )
    }
    rows += PanelRowDef(
        "source",
        "播放源",
        emptyList(),
        helpText = listOfNotNull(qualitySwitchStatusText(state), state.actualVideoTrackSummary).joinToString("\n"),
    )
    rows += PanelRowDef("input", "解码输入", emptyList(), helpText = state.inputVideoFormatSummary ?: "格式信息不可用")
    rows += PanelRowDef(
        "diag_overlay",
        "诊断信息浮层",
        onOffChoices.map { (enabled, label) ->
            checked(enabled == state.diagnosticsOverlayEnabled, label) to {
                if (enabled != state.diagnosticsOverlayEnabled) dispatch(PlayerAction.ToggleDiagnosticsOverlay)
            }
        },
    )
    rows += PanelRowDef("diag_export", "导出诊断报告", listOf(diagnosticsExportLabel to onExportDiagnostics))
    return rows + playbackDefaultsRows(state, viewModel)
}
