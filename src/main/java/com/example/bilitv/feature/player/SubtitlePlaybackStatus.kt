/*
 * Turns PlayerUiState into the panel's subtitle language row: the effective track's option
 * position feeds the status line, which becomes the row's help text.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.SubtitleMode

/**
 * 返回实际生效字幕轨在选项列表中的位置（0 为“自动”），未生效时返回 -1。
 */
fun actualSubtitleOptionIndex(state: PlayerUiState): Int {
    val ready = state.playbackState is PlaybackState.Ready
    if (!ready || state.subtitleMode == SubtitleMode.OFF || state.subtitleLoading) {
        return -1
    }
    if (!state.subtitleEnabled || state.subtitleLoadError != null) {
        return -1
    }
    val id = state.actualSubtitleTrackId
    // Positions are the track index plus one because option 0 is "自动"; for example, a matching
    // track at index 2 gives 3, and no match gives -1.
    val trackIndex = state.subtitleTracks.indexOfFirst { it.id == id }
    if (trackIndex < 0) return -1
    return trackIndex + 1
}

// 播放控制面板用：说明当前字幕状态。
fun subtitlePlaybackStatus(state: PlayerUiState): String =
    when {
        // Branches are checked from top to bottom, so OFF and load errors win over playback state,
        // and a track name appears only once playback is Ready and loading has finished.
        state.subtitleMode == SubtitleMode.OFF -> "已关闭"
        state.subtitleLoadError != null -> state.subtitleLoadError.orEmpty()
        state.playbackState is PlaybackState.Error -> "字幕已暂停 · 视频播放未确认"
        state.playbackState is PlaybackState.Ended -> "字幕已暂停 · 播放已结束"
        state.subtitleLoading -> "正在加载字幕…"
        state.playbackState == PlaybackState.Idle -> "字幕尚未生效 · 尚未开始播放"
        state.playbackState !is PlaybackState.Ready -> "字幕尚未生效 · 等待视频恢复"
        actualSubtitleOptionIndex(state) >= 1 -> {
            val track = state.subtitleTracks[actualSubtitleOptionIndex(state) - 1]
            // A blank label falls back to the language code.
            val name = track.label.ifBlank { track.language }
            val prefix = if (state.subtitleMode == SubtitleMode.AUTO) "自动" else "已生效"
            "$prefix · $name"
        }
        else -> "尚未加载字幕"
    }

fun subtitleLanguageRow(state: PlayerUiState, onSelect: (Int) -> Unit): PanelRowDef {
    val options =
        if (state.subtitleTracks.isEmpty()) {
            emptyList()
        } else {
            // The "自动" option calls onSelect(-1), and each track passes its own list index, not
            // its option position.
            listOf("自动" to { onSelect(-1) }) +
                state.subtitleTracks.mapIndexed { index, track ->
                    track.label.ifBlank { track.language } to { onSelect(index) }
                }
        }
    return PanelRowDef(
        id = "sub_language",
        title = "字幕语言",
        options = options,
        helpText = subtitlePlaybackStatus(state),
    )
}
