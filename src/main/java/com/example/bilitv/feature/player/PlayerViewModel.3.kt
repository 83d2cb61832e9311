package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuKeywordRules
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.player.PlaybackSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// Holds the state flows and the settings helpers that save playback defaults
// and restore the current video's defaults.
class PlayerViewModel : ViewModel() {
    private lateinit var controller: PlaybackSession
    private lateinit var _uiState: MutableStateFlow<PlayerUiState>
    private lateinit var uiState: StateFlow<PlayerUiState>
    private var subtitlePreviewOffsetMs: Int? = null
    private lateinit var playbackDefaultsSaver: PlaybackDefaultsSaveCoordinator
    private var audioTrackPreference: AudioTrackPreference? = null
    private val currentSettingsOverrides = mutableSetOf<String>()
    
    private lateinit var playbackClock: StateFlow<PlayerPlaybackClock>

    private lateinit var danmakuOverlayState: StateFlow<PlayerDanmakuOverlayState>

    private lateinit var subtitleText: StateFlow<String>

fun getUiState() = uiState
fun getPlaybackClock() = playbackClock
fun getDanmakuOverlayState() = danmakuOverlayState
fun getSubtitleText() = subtitleText

    internal fun savePlaybackDefault(rowId: String, optionId: String): Boolean {
        val definition = playbackDefaultDefinitions.firstOrNull { it.id == rowId } ?: return false
        // An unknown row, or an option that row does not offer, returns false and saves nothing.
        if (definition.options.none { it.second == optionId }) return false
        return playbackDefaultsSaver.save(
            id = rowId,
            sameState = { state -> definition.selectedId(state) == optionId },
            action = { definition.save(userPrefsRepository, optionId) }
        )
    }

    internal fun savePlaybackBlockedWords(exact: Boolean, words: List<String>): Boolean {
        // Normalizing once means the same-state comparison and the stored list use identical
        // values.
        val normalized = DanmakuKeywordRules.normalize(words)
        // The exact and contains lists are passed to the saver under separate ids.
        val state = if (exact) "default_exact_words" else "default_contains_words"
        return playbackDefaultsSaver.save(
            id = state,
            sameState = { defaults ->
                (if (exact) defaults.danmakuExactBlockedWords else defaults.danmakuContainsBlockedWords) == normalized
            },
            action = {
                if (exact) {
                    userPrefsRepository.setDanmakuExactBlockedWords(normalized)
                } else {
                    userPrefsRepository.setDanmakuContainsBlockedWords(normalized)
                }
            }
        )
    }

    private fun restoreCurrentVideoDefaults() {
        // These resets run before the null check below, so the preview offset and per-video
        // overrides are cleared even when no playback defaults have loaded yet.
        subtitlePreviewOffsetMs = null
        currentSettingsOverrides.clear()
        val defaults = _uiState.value.playbackDefaults ?: return
        audioTrackPreference = defaults.audioTrackPreference
        // The local preference and the controller are set from the same value so they stay in
        // step.
        controller.setAudioTrackPreference(defaults.audioTrackPreference)

        // Subtitles are on for any default mode except OFF, and any per-video offset goes back to
        // 0.
        _uiState.update { state ->
            applyPlaybackStyleDefaults(
                state = state,
                defaults = defaults,
                restartRequirements = emptySet()
            ).copy(
                subtitleEnabled = defaults.subtitleMode != SubtitleMode.OFF,
                subtitleMode = defaults.subtitleMode,
                subtitleOffsetMs = 0
            )
        }
    }

}
