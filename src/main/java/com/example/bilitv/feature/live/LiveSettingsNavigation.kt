/*
 * Drives the live player's settings panel. LiveSettingsNavigation is an immutable stack of page
 * frames that records the focused row id on each page. liveSettingsRows builds each page's rows
 * from LivePlayerUiState and the saved UserPreferences. The current page's rows are passed into
 * enter, move and reconcile, which pick focus by row id, so ids must stay stable and unique within
 * a page. The file also holds a key-repeat filter and the room quality label.
 */
package com.example.bilitv.feature.live

import android.view.KeyEvent
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.model.DanmakuScreenArea
import com.example.bilitv.core.model.VideoAspectRatio

/**
 * Each method returns a new instance. page, focusedId, focus and move call last(), which throws on
 * an empty list; open() starts with one frame and back() never pops it, so the list stays
 * non-empty.
 */
internal data class LiveSettingsNavigation(val frames: List<LiveSettingsFrame>) {
    val page get() = frames.last().page
    val focusedId get() = frames.last().focusedId

    /**
     * Replaces only the top frame's focused id; lower frames keep the id they had, so back()
     * returns to the row focused before the page was entered.
     */
    fun focus(id: String) = copy(frames = frames.dropLast(1) + frames.last().copy(focusedId = id))
    /**
     * Pushes a page focused on its first checked row, else its first row, else the empty id for no
     * rows; e.g. rows [a, b checked] start on b.
     */
    fun enter(page: LiveSettingsPage, rows: List<LiveSettingsRow>) = copy(frames = frames + LiveSettingsFrame(page, rows.firstOrNull { it.checked }?.id ?: rows.firstOrNull()?.id ?: ""))
    /**
     * Returns null instead of popping the root frame, so at least one frame always remains.
     */
    fun back(): LiveSettingsNavigation? = if (frames.size == 1) null else copy(frames = frames.dropLast(1))
    /**
     * Keeps this state while the focused id is still among rows; otherwise it refocuses using the
     * same checked, first, then empty fallback as enter.
     */
    fun reconcile(rows: List<LiveSettingsRow>) = if (rows.any { it.id == focusedId }) this else focus(rows.firstOrNull { it.checked }?.id ?: rows.firstOrNull()?.id ?: "")

    fun move(delta: Int, rows: List<LiveSettingsRow>): LiveSettingsNavigation {
        if (rows.isEmpty()) return this
        // An id missing from rows counts as index 0.
        val current = rows.indexOfFirst { it.id == focusedId }.coerceAtLeast(0)
        // Clamps rather than wraps: with 3 rows at index 2, delta +1 stays on 2; at index 0, delta
        // -1 stays on 0.
        return focus(rows[(current + delta).coerceIn(0, rows.lastIndex)].id)
    }

    companion object {
        /**
         * Starts on the root page with the "quality" row focused, which is the first id
         * liveSettingsRows builds for ROOT.
         */
        fun open() = LiveSettingsNavigation(listOf(LiveSettingsFrame(LiveSettingsPage.ROOT, "quality")))
    }
}

/**
 * Quality codes paired with labels; the default-quality page checks preferences.liveDefaultQuality
 * against these codes and sends them in ChangeDefaultLiveQuality.
 */
internal val liveDefaultQualityChoices: List<Pair<Int, String>> = listOf(
    0 to "自动",
    150 to "高清",
    250 to "超清",
    400 to "蓝光",
    15000 to "2K",
    20000 to "4K"
)

/**
 * Rows with a target name a subpage, rows with an action carry the LivePlayerAction to send, and
 * checked marks the current choice, which enter uses to place focus.
 */
internal fun liveSettingsRows(
    page: LiveSettingsPage,
    state: LivePlayerUiState
): List<LiveSettingsRow> {
    val preferences = state.preferences
    return when (page) {
        // Until streamReady, the quality and line rows show fixed waiting text instead of values
        // from the stream.
        LiveSettingsPage.ROOT -> listOf(
            LiveSettingsRow(
                id = "quality",
                title = "房间画质",
                value = if (state.streamReady) liveRoomQualityLabel(state) else "等待播放确认",
                target = LiveSettingsPage.QUALITY
            ),
            LiveSettingsRow(
                id = "line",
                title = "房间线路",
                value = when {
                    // Once ready, shows the label of the line whose id equals currentLiveLineId,
                    // or fixed fallback text when none matches.
                    !state.streamReady -> "等待连接确认"
                    else -> state.liveLineOptions
                        .firstOrNull { it.id == state.currentLiveLineId }
                        ?.label
                        ?: "自动源"
                },
                target = LiveSettingsPage.LINE
            ),
            LiveSettingsRow(
                id = "ratio",
                title = "视频比例",
                value = state.liveAspectRatio.label,
                target = LiveSettingsPage.RATIO
            ),
            LiveSettingsRow(
                id = "danmaku",
                title = "直播弹幕",
                value = if (state.danmakuEnabled) "开启" else "关闭",
                checked = state.danmakuEnabled,
                action = LivePlayerAction.ToggleRoomDanmaku
            ),
            LiveSettingsRow(
                id = "danmaku-area",
                title = "弹幕显示区域",
                value = DanmakuScreenArea.label(
                    state.danmakuScreenAreaPercent
                ),
                target = LiveSettingsPage.DANMAKU_AREA
            ),
            LiveSettingsRow(
                id = "defaults",
                title = "重连与默认偏好",
                value = "下一次连接 / 新房间",
                target = LiveSettingsPage.DEFAULTS
            ),
            LiveSettingsRow(
                id = "help",
                title = "操作说明",
                target = LiveSettingsPage.HELP
            )
        )

        // One row per offered quality. A row is checked only when the stream is ready and its qn
        // equals currentLiveQuality. Every row is disabled while loading or switching streams.
        LiveSettingsPage.QUALITY -> state.liveQualityOptions.map { option ->
            LiveSettingsRow(
                id = "qn:${option.qn}",
                title = option.label,
                checked = state.streamReady && option.qn == state.currentLiveQuality,
                action = LivePlayerAction.SelectLiveQuality(option.qn),
                enabled = !state.loading && !state.streamSwitchInProgress
            )
        }

        LiveSettingsPage.LINE -> buildList {
            // This return leaves liveSettingsRows itself, so without line options the page is
            // empty, with no automatic row, and enter and reconcile fall back to the empty focused
            // id.
            if (state.liveLineOptions.isEmpty()) return emptyList()
            // Checked when no line is selected (selectedLiveLineId is null) and the stream is
            // ready.
            add(
                LiveSettingsRow(
                    id = "automatic",
                    title = "自动选择",
                    checked = state.streamReady && state.selectedLiveLineId == null,
                    action = LivePlayerAction.SelectLiveLine(null),
                    enabled = !state.loading && !state.streamSwitchInProgress
                )
            )
            // Line rows are checked by selectedLiveLineId, but the value tag follows
            // currentLiveLineId, so the selected line and the line in use can differ and both
            // show.
            addAll(
                state.liveLineOptions.map { option ->
                    LiveSettingsRow(
                        id = "line:${option.id}",
                        title = option.label,
                        value = if (
                            option.id == state.currentLiveLineId && state.streamReady
                        ) "实际使用" else "",
                        checked = state.streamReady && option.id == state.selectedLiveLineId,
                        action = LivePlayerAction.SelectLiveLine(option.id),
                        enabled = !state.loading && !state.streamSwitchInProgress
                    )
                }
            )
        }

        // Current-room ratio rows, checked against state.liveAspectRatio and never disabled by
        // preference saving.
        LiveSettingsPage.RATIO -> ratioRows(preferences, state, defaultOnly = false)

        // A row is checked only on an exact percent match, so an unlisted percent leaves none
        // checked and enter focuses the first row.
        LiveSettingsPage.DANMAKU_AREA -> DanmakuScreenArea
            .choices.map { (percent, label) ->
                LiveSettingsRow(
                    id = "danmaku-area:$percent",
                    title = label,
                    checked = state.danmakuScreenAreaPercent == percent,
                    action = LivePlayerAction.SelectDanmakuArea(percent)
                )
            }

        // The reconnect row sends the negated saved value, so each activation flips it. The
        // default-quality value falls back to the same text as the 0 choice when the saved code is
        // not in liveDefaultQualityChoices.
        LiveSettingsPage.DEFAULTS -> listOf(
            LiveSettingsRow(
                id = "reconnect",
                title = "自动重连",
                value = if (preferences.autoReconnectLive) "开启" else "关闭",
                checked = preferences.autoReconnectLive,
                action = LivePlayerAction.ChangeAutoReconnectLive(!preferences.autoReconnectLive),
                enabled = !state.preferenceSaving
            ),
            LiveSettingsRow(
                id = "default-quality",
                title = "默认直播画质",
                value = liveDefaultQualityChoices
                    .firstOrNull { it.first == preferences.liveDefaultQuality }?.second
                    ?: "自动",
                target = LiveSettingsPage.DEFAULT_QUALITY
            ),
            LiveSettingsRow(
                id = "default-line",
                title = "默认直播线路",
                value = if (preferences.liveDefaultLineIndex == 0) "自动" else {
                    "线路${preferences.liveDefaultLineIndex}"
                },
                target = LiveSettingsPage.DEFAULT_LINE
            ),
            LiveSettingsRow(
                id = "default-ratio",
                title = "默认直播画幅",
                value = preferences.liveAspectRatio.label,
                target = LiveSettingsPage.DEFAULT_RATIO
            )
        )

        // An unknown saved code leaves no row checked, so enter focuses the first choice, code 0.
        LiveSettingsPage.DEFAULT_QUALITY -> liveDefaultQualityChoices.map { option ->
            LiveSettingsRow(
                id = "default-qn:${option.first}",
                title = option.second,
                checked = preferences.liveDefaultQuality == option.first,
                action = LivePlayerAction.ChangeDefaultLiveQuality(option.first),
                enabled = !state.preferenceSaving
            )
        }

        // Fixed indices 0 through 4, with index 0 labelled apart; a saved index outside 0..4
        // leaves none checked.
        LiveSettingsPage.DEFAULT_LINE -> (0..4).map { line ->
            LiveSettingsRow(
                id = "default-line:$line",
                title = if (line == 0) "自动" else "线路$line",
                checked = preferences.liveDefaultLineIndex == line,
                action = LivePlayerAction.ChangeDefaultLiveLineIndex(line),
                enabled = !state.preferenceSaving
            )
        }

        // Same ratio rows as RATIO, but checked against the saved preference, sending the
        // default-changing action and disabled while preferences save.
        LiveSettingsPage.DEFAULT_RATIO -> ratioRows(preferences, state, defaultOnly = true)

        // A single row with neither action nor target, so enter focuses "return".
        LiveSettingsPage.HELP -> listOf(
            LiveSettingsRow(
                id = "return",
                title = "返回直播设置",
                value = ""
            )
        )
    }
}

/**
 * Shared by RATIO and DEFAULT_RATIO. defaultOnly picks the ratio compared for checked, the action
 * sent and whether preferenceSaving disables rows. Row ids are the enum names on both pages.
 */
private fun ratioRows(
    preferences: UserPreferences,
    state: LivePlayerUiState,
    defaultOnly: Boolean
): List<LiveSettingsRow> = VideoAspectRatio.entries.map { ratio ->
    LiveSettingsRow(
        id = ratio.name,
        title = if (ratio == VideoAspectRatio.AUTO) "自动 · 原始比例" else ratio.label,
        checked = ratio == if (defaultOnly) preferences.liveAspectRatio else state.liveAspectRatio,
        action = if (defaultOnly) {
            LivePlayerAction.ChangeDefaultLiveAspectRatio(ratio)
        } else {
            LivePlayerAction.SelectLiveAspectRatio(ratio)
        },
        enabled = !defaultOnly || !state.preferenceSaving
    )
}

// True for auto-repeated presses of confirm, back, menu, info and media keys.
internal fun liveIsRepeatedAction(keyCode: Int, repeatCount: Int): Boolean {
    // A first press has repeatCount 0 and is never reported.
    return repeatCount > 0 && keyCode in setOf(
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_INFO,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE
    )
}

/**
 * Uses the label of the offered option whose qn equals currentLiveQuality. Otherwise a positive
 * code is shown with a suffix, e.g. 10000 becomes "10000档", and zero or negative gives fixed
 * fallback text.
 */
internal fun liveRoomQualityLabel(state: LivePlayerUiState): String {
    return state.liveQualityOptions.firstOrNull { it.qn == state.currentLiveQuality }?.label
        ?: if (state.currentLiveQuality > 0) "${state.currentLiveQuality}档" else "房间未提供档位"
}
