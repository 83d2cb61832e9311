/*
 * Builds audio-track display text from PlayerUiState, where audioTrackStatusText composes a
 * multi-line summary and embeds audioTrackPreferenceStatusText for the requested preference.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.PlaybackState

/**
 * Idle, Error and Ended give fixed texts, and the preference label appears only when playback is
 * Ready and the confirmed preference equals the requested one.
 */
fun audioTrackPreferenceStatusText(state: PlayerUiState): String = when (val playbackState = state.playbackState) {
    PlaybackState.Idle -> "尚未开始播放"
    is PlaybackState.Error -> "播放未确认"
    is PlaybackState.Ended -> "播放已结束"
    else -> if (playbackState is PlaybackState.Ready && state.confirmedAudioTrackPreference == state.audioTrackPreference) {
        state.audioTrackPreference.label
    } else {
        "等待播放确认"
    }
}

fun audioTrackStatusText(state: PlayerUiState): String {
    return buildString {
        val verifiedLabel = when {
            state.confirmedAudioTrackPreference == null -> "音轨尚未确认"
            state.playbackState is PlaybackState.Ready -> "实际音轨"
            else -> "上次确认音轨"
        }
        append("$verifiedLabel · ${state.audioTrackSummary}")
        // Adds the requested-preference line whenever the confirmed preference differs (including
        // null) or playback is not Ready.
        if (
            state.confirmedAudioTrackPreference != state.audioTrackPreference ||
            state.playbackState !is PlaybackState.Ready
        ) {
            append("\n请求偏好 · ${state.audioTrackPreference.label}，${audioTrackPreferenceStatusText(state)}")
        }
        // Fallback and quality-switch errors each get their own line when present.
        state.audioTrackFallbackReason?.let { append("\n$it") }
        state.qualitySwitchError?.let { append("\n$it") }
    }
}
