package com.example.bilitv.feature.player

import android.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.danmaku.ActiveDanmaku
import com.example.bilitv.core.danmaku.DanmakuScheduler
import com.example.bilitv.core.danmaku.DanmakuSource
import com.example.bilitv.core.model.DanmakuKeywordRules
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.player.PlaybackSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val danmakuRepository: DanmakuSource,
    private val controller: PlaybackSession
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())
    private val currentSettingsOverrides = mutableSetOf<String>()
    private val _playbackClock = MutableStateFlow(PlayerPlaybackClock())
    private val _danmakuOverlayState = MutableStateFlow(PlayerDanmakuOverlayState(positionMs = 0L))
    private val _subtitleText = MutableStateFlow("")
    private val danmakuScheduler = DanmakuScheduler()
    private var danmakuScrollEnabled = true
    private var danmakuTopEnabled = true
    private var danmakuBottomEnabled = true
    private var danmakuColorEnabled = true
    private var danmakuSmartFilterLevel: DanmakuSmartFilterLevel = DanmakuSmartFilterLevel.Off
    private var danmakuExactBlockedWords: List<String> = emptyList()
    private var danmakuContainsBlockedWords: List<String> = emptyList()
    private val loadedSegments = mutableSetOf<Int>()
    private var currentCid: Long = 0L
    private var sourceGeneration: Long = 0L
    private var subtitleGeneration: Long = 0L
    private var subtitleJob: Job? = null
    private var danmakuJob: Job? = null
    private var controlsHideJob: Job? = null
    private var settingsReturnControlsVisible = false

    private fun toggleSettingsPanel() {
        // Toggling is ignored while the favorite folder picker is open.
        if (_uiState.value.favoriteFolderPickerVisible) return
        val wasVisible = _uiState.value.settingsPanelVisible
        val nextVisible = !wasVisible
        if (!wasVisible) {
            // The controls' visibility is captured only when the panel opens, so closing it can
            // restore what was shown before.
            settingsReturnControlsVisible = _uiState.value.controlsVisible
        }
        _uiState.value = _uiState.value.copy(
            settingsPanelVisible = nextVisible,
            controlsVisible = !wasVisible || settingsReturnControlsVisible
        )
        if (!wasVisible) {
            controlsHideJob?.cancel()
        } else if (settingsReturnControlsVisible) {
            startControlsAutoHide()
        }
    }

    private fun restoreModalOrigin() {
        val current = _uiState.value
        // Nothing is restored while any modal is still open; after that, the settings panel
        // reopens only if the modal was launched from it.
        if (current.coinConfirmationVisible || current.favoriteFolderPickerVisible || current.collectionPickerVisible) return
        _uiState.value = current.copy(
            settingsPanelVisible = current.modalReturnToSettings,
            modalReturnToSettings = false
        )
        if (_uiState.value.settingsPanelVisible) controlsHideJob?.cancel() else startControlsAutoHide()
    }

    private fun startControlsAutoHide() {
        controlsHideJob?.cancel()
        // The previous timer is always cancelled first, so at most one runs, and none starts while
        // locked or while a panel or modal is shown.
        if (
            _uiState.value.locked ||
            _uiState.value.favoriteFolderPickerVisible ||
            _uiState.value.settingsPanelVisible ||
            _uiState.value.coinConfirmationVisible ||
            _uiState.value.collectionPickerVisible
        ) return
        controlsHideJob = viewModelScope.launch {
            // The delay is read when the timer starts; 5 seconds gives 5000 ms.
            delay(_uiState.value.controlsHideSeconds * 1_000L)
            _uiState.value = _uiState.value.copy(controlsVisible = false)
        }
    }

    private fun toggleDanmaku() {
        currentSettingsOverrides += "danmaku"
        val next = !_uiState.value.danmakuEnabled
        _uiState.value = _uiState.value.copy(
            danmakuEnabled = next
        )
        if (next) {
            startDanmaku()
        } else {
            stopDanmaku()
        }
    }

    private fun startDanmaku() {
        danmakuJob?.cancel()
        // The loaded segments and the scheduler are reset together, so a restart fetches every
        // segment again instead of assuming the scheduler still holds them.
        loadedSegments.clear()
        danmakuScheduler.clear()
        danmakuJob = viewModelScope.launch {
            while (true) {
                delay(100)
                val playbackState = _uiState.value.playbackState
                // While paused or not ready, nothing is fetched and the scheduler is not advanced;
                // the loop just keeps polling every 100 ms.
                if (playbackState is PlaybackState.Ready && playbackState.playing) {
                    val currentPos = controller.currentPosition()
                    // Each segment covers 360000 ms; a position of 725000 ms gives 725000 / 360000
                    // = 2, plus 1, so segment 3.
                    val segmentIndex = (currentPos / 360000).toInt() + 1 // 6 minutes per segment, 1-based

                    if (!loadedSegments.contains(segmentIndex)) {
                        // The segment is marked loaded before the fetch, so one that comes back
                        // empty is not requested again while this loop runs.
                        loadedSegments.add(segmentIndex)
                        val danmakus = danmakuRepository.getSegment(currentCid, segmentIndex)
                        danmakuScheduler.addDanmaku(danmakus)
                    }

                    danmakuScheduler.update(currentPos)
                }
            }
        }
    }

    private fun stopDanmaku() {
        danmakuJob?.cancel()
        danmakuScheduler.clear()
        // The overlay is emptied but keeps the current playback position.
        _danmakuOverlayState.value = PlayerDanmakuOverlayState(positionMs = _playbackClock.value.positionMs)
    }

    private fun visibleDanmaku(items: List<ActiveDanmaku>): List<ActiveDanmaku> {
        return items
            .asSequence()
            .filter { item ->
                val minimumWeight = danmakuSmartFilterLevel.minimumWeight
                val weight = item.weight
                // Items pass when the filter level has no minimum weight or the item has no
                // weight.
                minimumWeight == null || weight == null || weight >= minimumWeight
            }
            .filterNot { item -> DanmakuKeywordRules.isBlocked(item.text, danmakuExactBlockedWords, danmakuContainsBlockedWords) }
            .filter { item ->
                when (item.mode) {
                    com.example.bilitv.core.danmaku.DanmakuMode.SCROLL_LEFT,
                    com.example.bilitv.core.danmaku.DanmakuMode.SCROLL_RIGHT -> danmakuScrollEnabled
                    com.example.bilitv.core.danmaku.DanmakuMode.TOP -> danmakuTopEnabled
                    com.example.bilitv.core.danmaku.DanmakuMode.BOTTOM -> danmakuBottomEnabled
                }
            }
            .map { item ->
                if (danmakuColorEnabled || item.color == Color.WHITE) item else item.copy(color = Color.WHITE)
            }
            .toList()
            .let { items -> if (_uiState.value.danmakuLowPowerMode) items.takeLast(40) else items }
    }

    private var lastEnabledSubtitleMode = SubtitleMode.AUTO

    private fun toggleSubtitle() {
        if (_uiState.value.subtitleMode == SubtitleMode.OFF) {
            setSubtitleMode(lastEnabledSubtitleMode)
        } else {
            // The current mode is remembered before switching off, so the next toggle restores it.
            lastEnabledSubtitleMode = _uiState.value.subtitleMode
            setSubtitleMode(SubtitleMode.OFF)
        }
    }

    private fun setSubtitleMode(mode: SubtitleMode, recordSetting: Boolean = true) {
        if (recordSetting) currentSettingsOverrides += "sub_mode"
        val current = _uiState.value
        if (mode != SubtitleMode.OFF) lastEnabledSubtitleMode = mode
        if (mode == SubtitleMode.OFF) {
            subtitleGeneration += 1
            subtitleJob?.cancel()
            subtitleJob = null
            _uiState.value = current.copy(
                subtitleLoading = false,
                subtitleMode = mode,
                subtitleUrl = null,
                subtitleAiGenerated = false,
                subtitleLanguage = null,
                subtitleError = null
            )
            _subtitleText.value = ""
            return
        }
        // AUTO always clears the index; other modes keep it only if it points at an existing
        // track.
        val selectedIndex = when {
            mode == SubtitleMode.AUTO -> {
                -1
            }
            current.selectedSubtitleIndex in current.subtitleTracks.indices -> current.selectedSubtitleIndex
            else -> -1
        }
        val selectedId = when (mode) {
            SubtitleMode.AUTO -> null
            else -> current.selectedSubtitleTrackId
        }
        _uiState.value = current.copy(
            subtitleMode = mode,
            selectedSubtitleIndex = selectedIndex,
            selectedSubtitleTrackId = selectedId,
            subtitleLoading = true,
            subtitleError = null
        )
        _subtitleText.value = ""
        // A load only starts once a positive cid and a non-blank bvid are known.
        if (currentCid > 0L && activeBvid().isNotBlank()) launchSubtitleLoad(selectedIndex)
    }

    private fun selectSubtitle(index: Int) {
        _uiState.value = _uiState.value.copy(
            selectedSubtitleIndex = index,
            selectedSubtitleTrackId = _uiState.value.subtitleTracks.getOrNull(index)?.id
        )
        // A negative index selects AUTO, and the change is not recorded as a settings override.
        setSubtitleMode(if (index < 0) SubtitleMode.AUTO else SubtitleMode.ON, recordSetting = false)
    }

}
