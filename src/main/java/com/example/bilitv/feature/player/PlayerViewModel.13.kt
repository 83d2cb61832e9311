package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.SubtitleRepository
import com.example.bilitv.core.content.SubtitleTrackLookup
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.SubtitleTrack
import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.subtitle.SubtitleCue
import com.example.bilitv.core.subtitle.SubtitleCueTimeline
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val controller: PlaybackSession,
    private val subtitleRepository: SubtitleRepository
) : ViewModel() {
    private var controlsHideJob: Job? = null
    private val _uiState = MutableStateFlow(PlayerUiState())
    private val _playbackClock = MutableStateFlow(PlayerPlaybackClock())
    private val _subtitleText = MutableStateFlow("")
    private var currentCid: Long = 0L
    private var currentSeasonId: Long = 0L
    private var currentBvid: String = ""
    private var currentPgcBvid: String = ""
    private var pendingSeekDirection: Int = 0
    private var pendingSeekTargetMs: Long? = null
    private var remoteScrubTargetMs: Long? = null
    private var remoteScrubDurationMs: Long = 0L
    private var subtitleTimeline: SubtitleCueTimeline? = null
    private var subtitleJob: Job? = null
    private var subtitleGeneration = 0L
    private var subtitlePreviewOffsetMs: Int? = null
    private val currentSettingsOverrides: MutableSet<String> = mutableSetOf()
    private val cachedSubtitleTimelines = SubtitleTimelineCache()
    private var aiSubtitleAuto: Boolean = false

    private fun launchSubtitleLoad(selectedIndex: Int, expectedSourceGeneration: Long) {
        subtitleJob?.cancel()
        subtitleJob = null
        // Each load takes a new generation, so any coroutine still in flight from an earlier call
        // sees a mismatch and drops its result. A cache hit below also invalidates it.
        val generation = ++subtitleGeneration
        
        // On a cache hit the state is filled synchronously, with no loading flag and no network
        // request.
        if (applyCachedSubtitle(selectedIndex)) return

        subtitleTimeline = null
        _uiState.update {
            it.copy(
                loadedSubtitleTrackId = null,
                subtitleLoading = true,
                subtitleError = null
            )
        }
        _subtitleText.value = ""
        
        val bvid = activeBvid()
        val cid = currentCid
        val previousTracks = _uiState.value.subtitleTracks
        subtitleJob = viewModelScope.launch {
            val lookup = loadSubtitleTracks(bvid, cid)
            // The video or the selection may have changed while the lookup was suspended. A stale
            // result must not overwrite the current state.
            if (
                subtitleGeneration != generation ||
                bvid != activeBvid() ||
                cid != currentCid
            ) {
                return@launch
            }

            applySubtitleLookup(
                generation = generation,
                expectedSourceGeneration = expectedSourceGeneration,
                previousTracks = previousTracks,
                bvid = bvid,
                cid = cid,
                lookup = lookup,
                requestedTrackIndex = selectedIndex
            )
        }
    }

    private fun applyCachedSubtitle(selectedIndex: Int): Boolean {
        val state = _uiState.value
        // The cache is only consulted when subtitles are enabled and a track list from an earlier
        // lookup exists to choose from.
        if (state.subtitleMode == SubtitleMode.OFF || state.subtitleTracks.isEmpty()) return false
        val bvid = activeBvid(); val cid = currentCid
        if (bvid.isBlank() || cid <= 0L) return false
        val trackIndex = SubtitleTrackSelector.select(state.subtitleTracks, state.subtitleMode, selectedIndex,
            state.selectedSubtitleTrackId, state.subtitleLanguage, aiSubtitleAuto, state.subtitleSecondaryLanguage) ?: return false
        val track = state.subtitleTracks.getOrNull(trackIndex) ?: return false
        val parsed = cachedSubtitleTimelines.get(SubtitleTimelineCacheKey(bvid, cid, track)) ?: return false
        subtitleTimeline = parsed
        _uiState.value = state.copy(
            subtitleAvailable = true,
            selectedSubtitleIndex = if (state.subtitleMode == SubtitleMode.AUTO) -1 else trackIndex,
            selectedSubtitleTrackId = if (state.subtitleMode == SubtitleMode.ON) track.id else null,
            loadedSubtitleTrackId = track.id,
            subtitleLoading = false,
            subtitleError = null,
            activeSubtitleFingerprint = null
        )
        _subtitleText.value = subtitleAt(controller.currentPosition())
        return true
    }

    /**
     * Season (PGC) playback uses its own bvid. Subtitle lookups and cache keys must use the same
     * one.
     */
    private fun activeBvid(): String =
        if (currentSeasonId > 0L) currentPgcBvid else currentBvid

    private suspend fun loadSubtitleTracks(bvid: String, cid: Long): SubtitleTrackLookup =
        subtitleRepository.getTracks(bvid, cid)

    private suspend fun loadSubtitleCues(track: SubtitleTrack): List<SubtitleCue> =
        subtitleRepository.getCues(track)

    private fun subtitleAt(positionMs: Long): String {
        // While a preview offset is set, it takes priority over the saved offset, so adjustments
        // show live before they are committed.
        val offsetMs = subtitlePreviewOffsetMs ?: _uiState.value.subtitleTimeOffsetMs
        return positionMs
            .subtitleTimelinePositionMs(offsetMs)
            ?.let { subtitleTimeline?.textAt(it) }
            .orEmpty()
    }

    internal fun previewSubtitleOffset(offsetMs: Int?) {
        subtitlePreviewOffsetMs = offsetMs?.coerceIn(
            -5000,
            5000
        )
        _subtitleText.value =
            if (_uiState.value.subtitleEnabled) {
                subtitleAt(controller.currentPosition())
            } else {
                ""
            }
    }

    private fun setSubtitleTimeOffset(offsetMs: Int) {
        // Clamp, then truncate to whole 100 ms steps
        val normalized = offsetMs
            .coerceIn(-5000, 5000)
            .let { it / 100 * 100 }
        // Integer division rounds toward zero, so 250 becomes 200, -250 becomes -200, and 6000
        // clamps to 5000.
        _uiState.value = _uiState.value.copy(subtitleTimeOffsetMs = normalized)
        _subtitleText.value =
            if (_uiState.value.subtitleEnabled) {
                subtitleAt(controller.currentPosition())
            } else {
                ""
            }
    }

    /**
     * Each setter records its key in currentSettingsOverrides, marking that setting as changed for
     * this session.
     */
    private fun setSubtitleFontSize(fontSizePercent: Int) { currentSettingsOverrides += "sub_size"; _uiState.value = _uiState.value.copy(subtitleFontSizePercent = fontSizePercent.coerceIn(70, 180)) }
    private fun setSubtitleBackgroundAlpha(alpha: Float) { currentSettingsOverrides += "sub_background"; _uiState.value = _uiState.value.copy(subtitleBackgroundAlpha = alpha.coerceIn(0.2f, 1f)) }
    private fun setSubtitleOutlineEnabled(enabled: Boolean) { currentSettingsOverrides += "sub_outline"; _uiState.value = _uiState.value.copy(subtitleOutlineEnabled = enabled) }
    private fun setDanmakuLaneCount(laneCount: Int) { currentSettingsOverrides += "dm_density"; _uiState.value = _uiState.value.copy(danmakuLaneCount = laneCount.coerceIn(4, 14)) }

    private fun beginRemoteScrub(direction: Int) {
        val ready = _uiState.value.playbackState as? PlaybackState.Ready ?: return
        // Scrubbing needs a known duration to clamp against. Only single steps of -1 or 1 are
        // accepted.
        if (ready.durationMs <= 0L || direction !in listOf(-1, 1)) return

        remoteScrubDurationMs = ready.durationMs
        remoteScrubTargetMs = controller.currentPosition()
            .coerceIn(0L, ready.durationMs)
        _uiState.value = _uiState.value.copy(controlsVisible = true)
        // Controls stay visible for the whole scrub. Auto-hide restarts in finishRemoteScrub.
        controlsHideJob?.cancel()
        stepRemoteScrub(direction)
    }

    private fun stepRemoteScrub(direction: Int) {
        val target = remoteScrubTargetMs ?: return
        if (direction !in listOf(-1, 1)) return

        // With a target of 10000, direction 1 and 10 remote-seek seconds, the next target is
        // 20000, clamped to the duration captured when the scrub began.
        val next = (
            target +
                direction *
                _uiState.value.remoteSeekSeconds *
                1_000L
            ).coerceIn(0L, remoteScrubDurationMs)
        remoteScrubTargetMs = next
        _playbackClock.value = _playbackClock.value.copy(
            positionMs = next,
            scrubbing = true,
            durationMs = remoteScrubDurationMs
        )
    }

    private fun finishRemoteScrub(commit: Boolean) {
        val target = remoteScrubTargetMs ?: return
        // Scrub and step-seek state are cleared before seeking, so the next seek starts from a
        // fresh base.
        remoteScrubTargetMs = null
        remoteScrubDurationMs = 0L
        pendingSeekTargetMs = null
        pendingSeekDirection = 0
        if (commit) {
            controller.seekTo(target)
        }
        _playbackClock.value = _playbackClock.value.copy(
            positionMs = if (!commit) controller.currentPosition() else target,
            scrubbing = false
        )
        if (_uiState.value.controlsVisible) {
            startControlsAutoHide()
        }
    }

    private fun fastForward() {
        (_uiState.value.playbackState as? PlaybackState.Ready)
            ?.let { seekByStep(1, it.durationMs) }
    }

    private fun rewind() {
        (_uiState.value.playbackState as? PlaybackState.Ready)
            ?.let { seekByStep(-1, it.durationMs) }
    }

    private fun touchSeek(direction: Int) {
        if (direction == 0) return
        val ready = _uiState.value.playbackState as? PlaybackState.Ready ?: return
        seekByStep(direction, ready.durationMs, _uiState.value.touchSeekSeconds)
    }

    private fun seekByStep(
        direction: Int,
        durationMs: Long,
        stepSeconds: Int = _uiState.value.remoteSeekSeconds
    ) {
        val current = controller.currentPosition()
            .coerceIn(0L, durationMs)
        // A pending target is reused only for the same direction. Repeated presses then accumulate
        // even when the player has not reached the last target yet.
        val observedPending = pendingSeekTargetMs
            ?.takeIf { pendingSeekDirection == direction }
        // With current 10000, a pending 20000 and a 10 s step forward, the base is 20000 and the
        // target is 30000. Reversing direction ignores the pending target.
        val base = if (direction > 0) {
            maxOf(current, observedPending ?: current)
        } else {
            minOf(current, observedPending ?: current)
        }
        val target = (base + direction * stepSeconds * 1_000L)
            .coerceIn(0L, durationMs)
        pendingSeekTargetMs = target
        pendingSeekDirection = direction
        controller.seekTo(target)
    }

    private fun clearPendingSeek() {
        remoteScrubTargetMs = null
        remoteScrubDurationMs = 0L
        _playbackClock.value = _playbackClock.value.copy(scrubbing = false)
        pendingSeekTargetMs = null
        pendingSeekDirection = 0
    }
}
