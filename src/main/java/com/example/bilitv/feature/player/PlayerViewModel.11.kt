package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.subtitle.SubtitleCueTimeline
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel(
    internal val userPreferencesRepository: UserPreferencesStore,
    subtitleTimelineCache: SubtitleTimelineCache,
    playbackSession: PlaybackSession,
) : ViewModel() {
    internal val _uiState = MutableStateFlow(PlayerUiState())
    internal val _playbackClock = MutableStateFlow(PlayerPlaybackClock())
    internal val _danmakuOverlayState = MutableStateFlow(PlayerDanmakuOverlayState())
    internal val _subtitleText = MutableStateFlow("")
    internal val controller: PlaybackSession = playbackSession
    private var controlsHideJob: Job? = null
    internal var interactionJob: Job? = null
    internal var sourceJob: Job? = null
    internal var subtitleJob: Job? = null
    internal var sourceGeneration = 0L
    internal var qualitySourceRecovery: QualitySourceRecovery? = null
    internal var sourcePreparationDeadline: Job? = null
    internal var recoveringQualitySource = false
    internal var playModeSessionOverride = false
    internal var configuredPlaybackSpeed = 1f
    internal var rememberPlaybackSpeed = false
    internal var lastKnownPlaying = false
    internal var currentCid = 0L
    internal var awaitingNewMedia = false
    internal val cachedSubtitleTimelines = subtitleTimelineCache
    internal var currentDescriptor: PlaybackDescriptor? = null
    private var checkpointAccountKey: String? = null
    private var currentSourceCodecPreference: String? = null
    internal var currentSourceAudioPreference: AudioTrackPreference? = null
    internal var requestedQualityQn: Int? = null
    /**
     * Last fallback for the quality recorded in a recovery snapshot, used when neither the actual
     * track nor a requested quality is known.
     */
    internal var defaultQn = 64
    internal var preparingQualitySourceLabel: String? = null
    internal var timedOutSourcePositionMs: Long? = null
    internal var checkpointJob: Job? = null
    internal var subtitleGeneration = 0L
    internal var favoriteJob: Job? = null
    /**
     * Cleared on every source change together with cancelling favoriteJob.
     */
    internal val favoriteOperationsInFlight = mutableSetOf<String>()
    internal var subtitleTimeline: SubtitleCueTimeline? = null
    internal var waitingForRebuffer = false
    internal var sourceHasBeenReady = false

    internal fun changeQuality(qn: Int, label: String, sourceLabel: String = "画质") {
        // Outside the Ready state there is no live flag, so the last known playing state stands
        // in.
        val wasPlaying = (controller.state.value as? PlaybackState.Ready)?.playing ?: lastKnownPlaying
        val previousDescriptor = currentDescriptor
        // Only a source that is already ready can be restored if the new quality fails.
        val recovery = previousDescriptor
            ?.takeIf { controller.state.value is PlaybackState.Ready }
            ?.let { descriptor ->
                QualitySourceRecovery(
                    descriptor,
                    checkpointAccountKey,
                    _uiState.value.actualVideoTrackId ?: requestedQualityQn ?: defaultQn,
                    currentSourceCodecPreference,
                    controller.currentPosition(),
                    wasPlaying,
                    currentSourceAudioPreference,
                    sourceLabel,
                )
            }
        // beginSourceChange clears qualitySourceRecovery and preparingQualitySourceLabel, so the
        // recovery snapshot has to be taken before this call and the label set after it.
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        preparingQualitySourceLabel = sourceLabel
        _uiState.update {
            it.copy(
                pendingQualityLabel = label,
                qualitySwitchError = null,
                qualitySourceNotice = null,
            )
        }
        sourceJob = viewModelScope.launch {
            prepareQualitySource(generation, recovery, previousDescriptor, sourceLabel, wasPlaying, qn)
        }
    }

    /**
     * Bumps sourceGeneration and returns the new value, so the caller can tag its work with it.
     * With preserveSubtitleSelection true, as for a quality switch, media-level state survives:
     * the checkpoint job, position clock, subtitles, track summaries and danmaku. With false,
     * everything is reset for new media and playback is paused.
     */
    private fun beginSourceChange(preserveSubtitleSelection: Boolean = false): Long {
        sourceGeneration += 1
        sourcePreparationDeadline?.cancel()
        sourcePreparationDeadline = null
        waitingForRebuffer = false
        preparingQualitySourceLabel = null
        qualitySourceRecovery = null
        recoveringQualitySource = false
        // Source, interaction and favorite work always belongs to the outgoing source, so it is
        // cancelled even on a quality switch.
        sourceJob?.cancel()
        interactionJob?.cancel()
        favoriteJob?.cancel()
        favoriteJob = null
        favoriteOperationsInFlight.clear()
        // A quality switch keeps the same media, so a pending checkpoint save is left running.
        if (!preserveSubtitleSelection) {
            checkpointJob?.cancel()
        }
        subtitleJob?.cancel()
        subtitleJob = null
        // Subtitle work started under the previous generation can then be told apart from work for
        // the new source.
        subtitleGeneration += 1
        if (!preserveSubtitleSelection) {
            sourceHasBeenReady = false
            timedOutSourcePositionMs = null
            awaitingNewMedia = true
            controller.pause()
        }
        if (!preserveSubtitleSelection) {
            subtitleTimeline = null
            cachedSubtitleTimelines.clear()
        }
        if (!preserveSubtitleSelection) {
            _playbackClock.value = PlayerPlaybackClock()
            _danmakuOverlayState.value = PlayerDanmakuOverlayState()
            _subtitleText.value = ""
        }
        if (!preserveSubtitleSelection) {
            currentCid = 0L
        }
        val current = _uiState.value
        // Interaction and favorite state is always cleared here and reloaded;
        // interactionStateLoaded goes false to mark that.
        _uiState.value = current.copy(
            buffering = false,
            pendingQualityLabel = null,
            qualitySwitchError = null,
            qualityFallbackReason = if (preserveSubtitleSelection) current.qualityFallbackReason else null,
            actualVideoTrackId = if (preserveSubtitleSelection) current.actualVideoTrackId else null,
            confirmedVideoQualityQn = if (preserveSubtitleSelection) current.confirmedVideoQualityQn else null,
            confirmedVideoQuality = if (preserveSubtitleSelection) current.confirmedVideoQuality else null,
            actualVideoTrackSummary = if (preserveSubtitleSelection) current.actualVideoTrackSummary else null,
            inputVideoFormatSummary = if (preserveSubtitleSelection) current.inputVideoFormatSummary else null,
            sourceVideoAspectRatio = if (preserveSubtitleSelection) current.sourceVideoAspectRatio else null,
            audioTrackSummary = if (preserveSubtitleSelection) current.audioTrackSummary else "尚未选择音轨",
            confirmedAudioTrackPreference = if (preserveSubtitleSelection) {
                current.confirmedAudioTrackPreference
            } else {
                null
            },
            audioTrackFallbackReason = if (preserveSubtitleSelection) current.audioTrackFallbackReason else null,
            interactionStateLoaded = false,
            liked = false,
            coined = false,
            favorited = false,
            followed = false,
            favoriteFolders = emptyList(),
            favoriteFoldersLoading = false,
            favoriteFoldersError = null,
            favoritePanelVisible = false,
            subtitleTracks = if (preserveSubtitleSelection) current.subtitleTracks else emptyList(),
            selectedSubtitleIndex = if (preserveSubtitleSelection) current.selectedSubtitleIndex else -1,
            selectedSubtitleTrackId = if (preserveSubtitleSelection) current.selectedSubtitleTrackId else null,
            actualSubtitleTrackId = if (preserveSubtitleSelection) current.actualSubtitleTrackId else null,
            subtitleLoading = false,
            subtitleLoadError = if (preserveSubtitleSelection) current.subtitleLoadError else null,
            subtitleTimeOffsetMs = if (preserveSubtitleSelection) current.subtitleTimeOffsetMs else 0,
        )
        if (!preserveSubtitleSelection) {
            stopDanmaku()
        }
        return sourceGeneration
    }

    private fun changeSpeed(speed: Float) {
        controller.setPlaybackSpeed(speed)
        _uiState.value = _uiState.value.copy(speed = speed)
        // The speed is written to preferences only when remembering is enabled; otherwise the
        // change lasts for this content.
        if (rememberPlaybackSpeed) {
            viewModelScope.launch {
                userPreferencesRepository.updatePlaybackSpeed(speed)
            }
        }
    }

    /**
     * When speed is remembered, the current speed carries over to new content; otherwise it resets
     * to the configured default.
     */
    private fun restorePlaybackSpeedForNewContent() {
        if (rememberPlaybackSpeed) {
            return
        }
        _uiState.value = _uiState.value.copy(speed = configuredPlaybackSpeed)
        controller.setPlaybackSpeed(configuredPlaybackSpeed)
    }

    private fun cycleSpeed() {
        val speeds = listOf(1f, 1.25f, 1.5f, 1.75f, 2f)
        // The 0.01 margin absorbs float rounding. For example, 1.25 steps to 1.5, 2 wraps to 1,
        // and an off-list 1.3 steps to 1.5.
        val speed = _uiState.value.speed
        // Next step above the current speed, wrapping around to the first one.
        changeSpeed(speeds.firstOrNull { it > speed + 0.01f } ?: speeds.first())
    }

    private fun cyclePlayMode() {
        val mode = when (_uiState.value.playMode) {
            PlayMode.LOOP_SINGLE -> PlayMode.LOOP_LIST
            PlayMode.LOOP_LIST -> PlayMode.SEQUENCE
            PlayMode.SEQUENCE -> PlayMode.LOOP_SINGLE
        }
        _uiState.value = _uiState.value.copy(playMode = mode)
        // Marks the mode as chosen in this session rather than taken from configuration.
        playModeSessionOverride = true
    }

    private fun toggleLock() {
        val locked = _uiState.value.locked
        _uiState.value = _uiState.value.copy(locked = !locked)
        // Locking hides the controls and settings and stops the auto-hide timer. Unlocking shows
        // the controls and restarts the timer.
        if (!locked) {
            controlsHideJob?.cancel()
            _uiState.value = _uiState.value.copy(controlsVisible = false, settingsVisible = false)
            return
        }
        _uiState.value = _uiState.value.copy(controlsVisible = true)
        startControlsAutoHide()
    }

    private fun togglePlayPause() {
        // Ended restarts from the beginning; loading, error and other states ignore the toggle.
        when (val playbackState = _uiState.value.playbackState) {
            is PlaybackState.Ready -> {
                if (playbackState.playing) {
                    controller.pause()
                    // Pausing is a natural point to persist the playback checkpoint.
                    enqueueCheckpointSave()
                    return
                }
                controller.play()
            }
            is PlaybackState.Ended -> replay()
            else -> Unit
        }
    }

    private fun toggleControls() {
        val controlsVisible = _uiState.value.controlsVisible
        _uiState.value = _uiState.value.copy(controlsVisible = !controlsVisible)
        // Showing the controls starts the auto-hide timer. Hiding them cancels it so a stale timer
        // cannot act later.
        if (!controlsVisible) {
            startControlsAutoHide()
            return
        }
        controlsHideJob?.cancel()
    }
}
