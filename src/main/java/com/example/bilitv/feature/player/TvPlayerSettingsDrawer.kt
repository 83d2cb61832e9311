/*
 * Renders the TV player's settings drawer as a stack of pages named by
 * `input.navigation.current.pageId`. Option pages list one row's choices. The "all" and "defaults"
 * pages list groups. Other pages list the rows of a group, or a fixed common set. Replay
 * confirmation, keyword rules and numeric adjustment pages hand off to other composables. Helper
 * functions derive, from `PlayerUiState`, which option counts as applied and what status text a
 * row shows. A new key handler is installed into `input.handle` after each composition and
 * replaced with a no-op on dispose. A device-default choice stays pending until state reports the
 * saved value, and only then does the page go back.
 */
package com.example.bilitv.feature.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.SubtitleMode

// Group id -> (group title, row ids shown in that group).
private val settingGroups = linkedMapOf(
    "picture" to ("画面与声音" to setOf("quality", "speed", "ratio", "scale", "audio", "audio_effect")),
    "subtitle" to ("字幕" to setOf(
        "subtitle", "sub_language", "sub_retry", "sub_size", "sub_background", "sub_outline", "sub_offset",
    )),
    "danmaku" to ("弹幕" to setOf("danmaku", "dm_alpha", "dm_size", "dm_density", "dm_speed", "dm_area", "dm_outline")),
    "behavior" to ("播放行为" to setOf("mode", "episodes", "collection", "replay")),
    "control" to ("遥控器" to setOf("controls_layout", "remote_help")),
    "interaction" to ("互动" to setOf("interaction")),
    "diagnostics" to ("帮助与诊断" to setOf("source", "input", "audio_effect", "diag_overlay", "diag_export")),
)

/**
 * Builds the quality status text. The first line depends on `playbackState`: Ready shows the
 * confirmed quality, or a placeholder when it is null; Error or any other state shows the selected
 * source tier. Request, error and fallback lines follow, each only when non-null. A final hint is
 * added when `qualityOptions` is empty.
 */
public fun qualitySwitchStatusText(state: PlayerUiState): String {
    val confirmed = state.playbackState is PlaybackState.Ready
    val failed = state.playbackState is PlaybackState.Error
    return buildString {
        append(when {
            confirmed -> "播放已就绪 · ${state.confirmedVideoQuality ?: "画质信息不可用"}"
            failed -> "播放未确认 · 已选源档位 ${state.quality}"
            else -> "已选源档位 ${state.quality} · 等待播放确认"
        })
        state.qualitySwitchRequest?.let { append("\n正在请求 $it") }
        state.qualitySwitchError?.let { append("\n$it") }
        state.qualityFallbackReason?.let { append("\n$it") }
        if (state.qualityOptions.isEmpty()) append("\n当前未获取到可选画质；可返回或重新加载视频。")
    }
}

/**
 * Returns -1 unless playback is Ready and a confirmed qn exists. It also returns -1 when no option
 * carries that qn. So the quality row shows no check mark until playback confirms a stream.
 */
public fun confirmedQualityOptionIndex(state: PlayerUiState): Int =
    if (state.playbackState is PlaybackState.Ready && state.confirmedVideoQualityQn != null)
        state.qualityOptions.indexOfFirst { it.qn == state.confirmedVideoQualityQn } else -1

/**
 * Labels without the check-mark prefix pass through unchanged, so marked and unmarked labels
 * compare equal after this call.
 */
private fun optionLabel(label: String): String = label.removePrefix("✓ ")

/**
 * Tries sources in a fixed order: the stored default for `default_` rows, the confirmed qn for
 * quality, an explicit check mark, and finally a state value formatted to match an option label.
 * It returns -1 when nothing matches.
 */
internal fun appliedIndex(row: PanelRowDef, state: PlayerUiState): Int {
    if (row.id.startsWith("default_")) {
        return row.optionIds.indexOf(playbackDefaultSelectedOptionId(state, row.id))
    }
    if (row.id == "quality") return confirmedQualityOptionIndex(state)
    // A check mark supplied by the row definition wins over any value computed from state.
    val marked = row.options.indexOfFirst { it.first.startsWith("✓ ") }
    if (marked >= 0) return marked
    // The formatted text must equal an option label exactly. For example, `danmakuAlpha` 0.75
    // becomes "75%" and speed 1.5 becomes "1.5x". A label of "75 %" would never match.
    val label = when (row.id) {
        "sub_size" -> "${state.subtitleFontSize}%"
        "dm_alpha" -> "${(state.danmakuAlpha * 100).toInt()}%"
        "dm_speed" -> "${(state.danmakuSpeedScale * 100).toInt()}%"
        "mode" -> state.playMode.label
        "speed" -> "${state.speed}x"
        "quality" -> state.quality
        "sub_background" -> "${(state.subtitleBackgroundAlpha * 100).toInt()}%"
        "dm_size" -> "${(state.danmakuSizeScale * 100).toInt()}%"
        else -> null
    }
    // Density is matched by position in the lane-count list, so 8 lanes gives index 2 and an
    // unlisted count gives -1. Subtitle language uses the actual loaded track rather than a label.
    return when (row.id) {
        "dm_density" -> listOf(12, 10, 8, 6).indexOf(state.danmakuLaneCount)
        "sub_language" -> actualSubtitleOptionIndex(state)
        else -> row.options.indexOfFirst { optionLabel(it.first) == label }
    }
}

/**
 * An explicit `optionIds` entry wins. Otherwise the id is derived per row: for sub_language, index
 * 0 is "auto" and later indices map to track index minus one; episodes use the page cid, quality
 * the qn, and density the lane count. Anything else falls back to the stripped label. These ids
 * become focus keys and LazyColumn keys, so they must be distinct within a row.
 */
internal fun settingOptionIds(row: PanelRowDef, state: PlayerUiState): List<String> =
    row.options.mapIndexed { index, option ->
        row.optionIds.getOrNull(index) ?: when (row.id) {
            "sub_language" -> if (index == 0) "auto" else state.subtitleTracks.getOrNull(index - 1)?.id?.toString()
            "episodes" -> state.pages.getOrNull(index)?.cid?.toString()
            "quality" -> state.qualityOptions.getOrNull(index)?.qn?.toString()
            "dm_density" -> listOf(12, 10, 8, 6).getOrNull(index)?.toString()
            else -> null
        } ?: optionLabel(option.first)
    }

/**
 * Gives the right-hand text for list pages. Some rows report live playback status instead of their
 * selected option. All other rows show the applied option's label, or an empty string when none is
 * applied.
 */
private fun rowValue(row: PanelRowDef, state: PlayerUiState): String = when (row.id) {
    "subtitle" -> when (state.subtitleMode) {
        SubtitleMode.OFF -> "关闭"
        SubtitleMode.ON -> "开启"
        SubtitleMode.AUTO -> "自动"
    }
    "sub_offset" -> when {
        // Milliseconds are shown as seconds: 1500 gives 1.5 with the delay wording, and -500 gives
        // 0.5 with the advance wording.
        state.subtitleTimeOffsetMs > 0 -> "延后 ${state.subtitleTimeOffsetMs / 1000f}秒"
        state.subtitleTimeOffsetMs < 0 -> "提前 ${-state.subtitleTimeOffsetMs / 1000f}秒"
        else -> "0.0秒"
    }
    "diag_export" -> row.options.firstOrNull()?.first ?: ""
    "sub_language" -> when {
        // Checks run in priority order, so a disabled subtitle mode hides load errors. Index 0 of
        // the options is the auto entry, which is why a real track needs an index of at least 1.
        state.subtitleMode == SubtitleMode.OFF -> "已关闭"
        state.subtitleLoadError != null -> "不可用"
        state.playbackState is PlaybackState.Error || state.playbackState is PlaybackState.Ended -> "已暂停"
        state.subtitleLoading -> "加载中"
        actualSubtitleOptionIndex(state) >= 1 ->
            row.options.getOrNull(actualSubtitleOptionIndex(state))?.first ?: ""
        else -> "尚未生效"
    }
    "audio" -> audioTrackPreferenceStatusText(state)
    "quality" -> when (state.playbackState) {
        is PlaybackState.Ready -> state.confirmedVideoQuality ?: "画质信息不可用"
        is PlaybackState.Error -> "播放未确认"
        else -> "等待播放确认"
    }
    "danmaku" -> if (state.danmakuEnabled) "开启" else "关闭"
    else -> row.options.getOrNull(appliedIndex(row, state))?.first?.let { optionLabel(it) } ?: ""
}

/**
 * Special pages return before any effect or key handler below is registered, so those pages must
 * manage their own input.
 */
@Composable
public fun TvPlayerSettingsDrawer(
    rows: List<PanelRowDef>, state: PlayerUiState, input: TvSettingsInput,
    onClose: () -> Unit, modifier: Modifier = Modifier,
    onPreview: (TvSettingPreview) -> Unit = {}, onVolume: (Delta: Int) -> Unit = {},
    onKey: (Boolean, List<String>) -> Boolean = { _, _ -> false },
) {
    // Default option chosen on a device-default row, kept until the saved value is confirmed.
    var pendingDefault by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Pops one navigation level, and closes the drawer when there is nothing to pop.
    val back: () -> Unit = { input.navigation.back()?.let { input.navigation = it } ?: onClose() }
    val page = input.navigation.current.pageId
    if (page == "confirm:replay") {
        // The replay action is the replay row's first option callback. It is remembered per `rows`
        // so the page receives a stable lambda.
        TvReplayConfirmationPage(
            input,
            remember(rows) { { rows.firstOrNull { it.id == "replay" }?.options?.firstOrNull()?.second?.invoke() } },
            back,
            modifier,
        ); return
    }
    if (page == "rules:default_exact_words" || page == "rules:default_contains_words") {
        // Both rule pages share one composable; the boolean selects the exact-words variant.
        TvKeywordRulesPage(
            page.endsWith("exact_words"), state, input, onKey, back, modifier,
        )
        return
    }
    // An adjust page only opens the numeric editor when `numericDraftFor` yields a draft.
    // Otherwise rendering falls through to the list code.
    rows.firstOrNull { "adjust:${it.id}" == page }?.let { row ->
        numericDraftFor(row, state)?.let {
            TvNumericSettingsPage(row, it, input, onPreview, onVolume, back, modifier)
            return
        }
    }
    // Non-null only on "options:<rowId>" pages. It switches the list to that row's choices and
    // changes what Enter and Right do.
    val optionRow = rows.firstOrNull { "options:${it.id}" == page }
    val entries = when {
        optionRow != null -> optionRow.options.mapIndexed { i, option ->
            DrawerEntry(
                settingOptionIds(optionRow, state)[i], optionLabel(option.first),
                applied = i == appliedIndex(optionRow, state),
            )
        }
        // Lists each group that has at least one supplied row, in `settingGroups` insertion order,
        // with the defaults entry always last.
        page == "all" -> buildList {
            settingGroups.forEach { (id, group) ->
                if (rows.any { it.id in group.second }) add(DrawerEntry(id, group.first, "›"))
            }
            add(DrawerEntry("defaults", "默认播放偏好", "›"))
        }
        page == "defaults" -> buildList {
            // Default groups are matched by the row's `groupId`, not by the id sets used on normal
            // group pages.
            settingGroups.forEach { (id, group) -> if (rows.any { it.groupId == id }) add(DrawerEntry(
                "defaults:$id", "${group.first}（默认）", "›")) }
        }
        else -> {
            // Group pages keep the order of the id set, skip ids absent from `rows`, and produce
            // an empty list for an unknown page id.
            val matched = if (page.startsWith("defaults:")) {
                val group = page.removePrefix("defaults:")
                rows.filter { it.groupId == group }
            } else {
                val ids = if (page == "common") setOf("quality", "speed", "ratio", "danmaku", "subtitle")
                else settingGroups[page]?.second ?: emptySet()
                ids.mapNotNull { id -> rows.firstOrNull { it.id == id } }
            }
            // Titles are cut at " ·", so "Speed · 1x" is shown as "Speed". Only the common page
            // gets the extra link to all settings.
            matched.map { DrawerEntry(it.id, it.title.substringBefore(" ·"), rowValue(it, state)) } +
                if (page == "common") listOf(DrawerEntry("all", "全部设置", "›")) else emptyList()
        }
    }
    val ids = entries.map { it.id }
    val selected = input.navigation.focusedIndex(ids)
    val scroll = input.scrollStates.getOrPut(page) { LazyListState() }
    // Restarts whenever the page, the focus or the id list changes. `snapshotFlow` re-emits on
    // every layout change, so scrolling continues until the focused item fits.
    LaunchedEffect(page, selected, ids) {
        if (selected in ids.indices) {
            snapshotFlow {
                val layoutInfo = scroll.layoutInfo
                val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == selected }
                Triple(layoutInfo.viewportStartOffset, layoutInfo.viewportEndOffset, item?.let { it.offset to it.size })
            }.collect { (viewportStart, viewportEnd, item) ->
                // Keep the focused entry fully inside the viewport.
                if (item == null) {
                    // The item is not laid out yet, so the list scrolls to its index first; the
                    // next layout emission then fine-tunes the position.
                    scroll.animateScrollToItem(selected)
                } else {
                    val (offset, size) = item
                    when {
                        // Example: with a viewport of 0..600, an item at offset 560 with size 80
                        // ends at 640, so the list scrolls down by 40.
                        offset < viewportStart -> scroll.animateScrollBy((offset - viewportStart).toFloat())
                        offset + size > viewportEnd -> scroll.animateScrollBy((offset + size - viewportEnd).toFloat())
                    }
                }
            }
        }
    }
    // Confirms a pending default once no save is running, no load error exists, and the stored
    // selection equals the chosen id. It then leaves that option page if it is still shown, and
    // clears the pending value.
    LaunchedEffect(
        state.playbackDefaults, state.playbackDefaultsLoadError, state.playbackDefaultsSavingId, pendingDefault,
    ) {
        val pending = pendingDefault
        if (pending != null && state.playbackDefaultsSavingId == null &&
            state.playbackDefaultsLoadError == null &&
            playbackDefaultSelectedOptionId(state, pending.first) == pending.second) {
            if (page == "options:${pending.first}") back()
            pendingDefault = null
        }
    }
    LaunchedEffect(state.playbackDefaultsSaveError) {
        // A failed save that has finished drops the pending choice, so the user can pick again.
        if (state.playbackDefaultsSaveError != null && state.playbackDefaultsSavingId == null) {
            pendingDefault = null
        }
    }
    LaunchedEffect(page, rows.map { it.id }) {
        // If the row behind an options page disappears from `rows`, this steps back, or resets to
        // fresh navigation when there is no previous page.
        if (page.startsWith("options:") && optionRow == null) {
            input.navigation = input.navigation.back() ?: TvSettingsNavigation()
        }
    }
    // Clearing the pending default stops the confirmation effect from navigating after the user
    // has already left.
    val onBack = remember(back) {
        {
            pendingDefault = null
            back()
        }
    }
    // Shared by Enter, Right and clicks. It focuses the activated index first, so the focus stays
    // on that entry.
    val activate: (Int) -> Unit = activate@{ index ->
        val entry = entries.getOrNull(index) ?: return@activate
        input.navigation = input.navigation.focus(ids, index)
        if (optionRow != null) {
            // These default rows save asynchronously. A press is ignored while a save or a pending
            // choice is in flight. Otherwise the chosen id is recorded and the option is invoked,
            // and the page stays open until the confirmation effect closes it.
            if (optionRow.id.startsWith("default_") && optionRow.id != "default_retry") {
                if (state.playbackDefaultsSavingId == null && pendingDefault == null) {
                    optionRow.optionIds.getOrNull(index)?.let { value -> pendingDefault = optionRow.id to value }
                    optionRow.options.getOrNull(index)?.second?.invoke()
                }
            } else {
                optionRow.options.getOrNull(index)?.second?.invoke()
                // Other option rows apply at once and return to the list; the interaction row
                // stays open.
                if (optionRow.id != "interaction") back()
            }
        } else if (entry.id != "all" && entry.id != "defaults" && page != "all" && page != "defaults") {
            // On row list pages the entry id is a row id. It opens the replay confirmation, a rule
            // page or a numeric editor, runs a single-option row directly, or opens the options
            // page focused on the applied option.
            rows.firstOrNull { r -> r.id == entry.id }?.let { row ->
                if (row.id == "replay") input.navigation = input.navigation.open("confirm:replay", emptyList())
                else if (row.id == "default_exact_words" || row.id == "default_contains_words") {
                    input.navigation = input.navigation.open("rules:${row.id}", emptyList())
                }
                else if (numericDraftFor(row, state) != null) input.navigation = input.navigation.open("adjust:${row.id}", emptyList())
                else if (row.options.size == 1) row.options.first().second.invoke()
                else {
                    val optionIds = settingOptionIds(row, state)
                    input.navigation = input.navigation.open(
                        "options:${row.id}", optionIds, optionIds.getOrNull(appliedIndex(row, state))
                    )
                }
            }
        } else {
            // Entries on the all and defaults pages are page ids (group ids or "defaults:<group>")
            // and are opened directly.
            input.navigation = input.navigation.open(entry.id, emptyList())
        }
    }
    SideEffect {
        // Reassigned after every composition, so the handler always captures the current
        // `selected`, `ids` and `optionRow`. Returning true marks the key as consumed.
        input.handle = { keyCode ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT -> { onBack(); true }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    activate(selected); true
                }
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> { onClose(); true }
                KeyEvent.KEYCODE_DPAD_UP -> { input.navigation = input.navigation.move(ids, -1); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { input.navigation = input.navigation.move(ids, 1); true }
                // Right only enters sub pages from list pages, never from an option page.
                KeyEvent.KEYCODE_DPAD_RIGHT -> { if (optionRow == null) activate(selected); true }
                else -> false
            }
        }
    }
    // Replaces the handler with a no-op when the drawer leaves composition or `input` changes, so
    // later keys do not reach old closures.
    DisposableEffect(input) {
        onDispose { input.handle = { false } }
    }
    // A "defaults:<group>" page uses the group title plus the default suffix; an unknown page
    // falls back to the generic title.
    val title = optionRow?.title?.substringBefore(" ·") ?: when (page) {
        "defaults" -> "默认播放偏好"
        "all" -> "全部设置"
        "common" -> "播放设置"
        else -> if (page.startsWith("defaults:")) "${settingGroups[page.removePrefix("defaults:")]?.first ?: ""}（默认）"
        else settingGroups[page]?.first ?: "播放设置"
    }
    Column(modifier.fillMaxHeight().background(Color(0xEE101217)).padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(if (page == "common") "常用" else "播放设置 / $title", color = Color(0xFFAAAAAA), fontSize = 14.sp,
            modifier = Modifier.padding(top = 12.dp, bottom = 16.dp))
        if (page.startsWith("defaults") || optionRow?.id?.startsWith("default_") == true) {
            Text("设备默认偏好 · 新打开视频使用", color = Color(0xFFAAAAAA), fontSize = 14.sp)
        }
        optionRow?.helpText?.let {
            Text(it, color = Color(0xFFCCCCCC), fontSize = 15.sp, modifier = Modifier.padding(vertical = 10.dp))
        }
        // The quality status appears on any list page that contains the quality row, not only on
        // option pages.
        if (optionRow == null && entries.any { it.id == "quality" }) {
            Text(qualitySwitchStatusText(state), color = Color(0xFFCCCCCC), fontSize = 15.sp,
                modifier = Modifier.padding(vertical = 10.dp))
        }
        if (page == "diagnostics") {
            Text("报告仅含设备与播放参数，不含标题、链接或登录凭据", color = Color(0xFFBBBBBB), fontSize = 15.sp,
                modifier = Modifier.padding(bottom = 12.dp))
        }
        // The saving message takes precedence, so a previous save error stays hidden until saving
        // ends.
        if (state.playbackDefaultsSavingId != null) {
            Text("正在保存并核对默认值…", color = Color.White, fontSize = 16.sp)
        } else {
            state.playbackDefaultsSaveError?.let { Text(it, color = Color(0xFFFF6690), fontSize = 16.sp) }
        }
        // An empty option row without help text shows its own title, so the page is not blank.
        if (optionRow != null && optionRow.options.isEmpty() && optionRow.helpText.isNullOrBlank()) {
            Text(optionRow.title, color = Color.White, fontSize = 19.sp, modifier = Modifier.padding(vertical = 20.dp))
        }
        LazyColumn(Modifier.weight(1f), state = scroll, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            itemsIndexed(entries, key = { _, entry -> entry.id }) { index, entry ->
                val isFocused = index == selected
                Row(Modifier.fillMaxWidth()
                   .clip(RoundedCornerShape(14.dp))
                   .background(if (isFocused) Color.White.copy(.16f) else Color.Transparent)
                   .clickable { activate(index) }
                   .padding(vertical = 13.dp, horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.label, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    if (entry.applied) Text("✓ ", color = Color.White, fontSize = 16.sp)
                    entry.value?.let { Text(it, color = Color.White, fontSize = 14.sp) }
                }
            }
        }
        // On group-list pages, entry ids are group ids, so this lookup normally finds no row.
        val focusedRow = rows.firstOrNull { it.id == entries.getOrNull(selected)?.id }
        val footer = when {
            entries.isEmpty() -> "BACK 返回"
            optionRow?.id?.startsWith("default_") == true && state.playbackDefaultsSavingId != null ->
                "上下 选择   BACK 返回 · 保存中"
            // On list pages, rows with no options get a view hint instead of a confirm hint.
            optionRow == null && focusedRow?.options?.isEmpty() == true -> "上下 选择   OK 查看   BACK 返回"
            else -> "上下 选择   OK 确认   BACK 返回"
        }
        Text(footer, color = Color(0xFFCCCCCC), fontSize = 13.sp, modifier = Modifier.padding(top = 18.dp))
    }
}
