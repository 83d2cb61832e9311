package com.example.bilitv.feature.player

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuScreenArea
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Turns PlayerAction values into PlayerUiState updates and PlaybackSession calls. Listener
 * callbacks that change UI state go through enqueueUserEvent.
 */
class PlayerViewModel(
    private val container: AppContainer,
    private val params: PlayerParams = PlayerParams()
) : ViewModel() {

    private var controlsHideJob: Job? = null
    private var sourcePreparationDeadline: Job? = null
    private var qualitySourceRecovery: QualitySourceRecovery? = null
    private var audioCodecRecovery: AudioCodecRecovery? = null
    private var waitingForRebuffer = false
    private var sourceHasBeenReady = false
    /**
     * Passed to recovery evaluation and to the preparation deadline to tell sources apart.
     */
    private var sourceGeneration = 0L
    /**
     * Starts true, so state callbacks before the first source are suppressed and Play is ignored.
     */
    private var awaitingNewMedia = true
    private var currentDescriptor: PlaybackDescriptor? = null
    private var playModeSessionOverride = false
    private var requestedQualityQn: Int? = null
    private var lastKnownPlaying = false
    /**
     * Keys of settings changed in this session, such as "dm_alpha" or "audio_track".
     */
    private val currentSettingsOverrides = mutableSetOf<String>()
    private val playbackDefaultsRetry = Channel<Unit>(Channel.CONFLATED)
    /**
     * Preferences are resolved once, from the settings snapshot at construction and
     * params.preferredQn. Later settings changes do not update them here.
     */
    private val playbackPreferences: PlaybackUserPreferences = resolvePlaybackUserPreferences(
        playerSettings = container.settingsRepository.settings.value.playerSettings,
        preferredQualityQn = params.preferredQn
    )
    private var defaultQn: Int = playbackPreferences.preferredQualityQn
    private var audioTrackPreference: AudioTrackPreference = playbackPreferences.audioTrackPreference
    private var defaultPlayMode: PlayMode = playbackPreferences.playMode
    /**
     * keepInQueue is true only when a non-empty queue was passed in.
     */
    private val _uiState = MutableStateFlow(
        PlayerUiState(
            keepInQueue = params.queue.isNotEmpty(),
            bilibiliBaseUrl = container.settingsRepository.settings.value.bilibiliBaseUrl,
            preferredQualityQn = playbackPreferences.preferredQualityQn,
            hdrAuthorizationStatus = container.hdrAuthorizationRepository.authorization.value,
            progressLoaded = true,
            upIgnored = container.socialRepository.isIgnored(params.upMid)
        )
    )
    private val controller: PlaybackSession =
        buildPlaybackSessionController(
            container = container,
            officialWebViewTokenHost = null,
            listener = object : PlaybackSession.Listener {
                override fun onStateChanged(state: PlaybackState) {
                    when (state) {
                        is PlaybackState.Buffering -> flushStrategyTrace("buffering")
                        is PlaybackState.Error -> flushStrategyTrace("error", state.message)
                        else -> Unit
                    }
                    // The recovery is evaluated even when the field is null, and the result
                    // replaces it, so a null result ends the recovery. The current
                    // sourceGeneration ties the evaluation to the source now loaded.
                    qualitySourceRecovery = qualitySourceRecovery.evaluateQualitySourceRecovery(
                        generation = sourceGeneration,
                        state = state,
                        now = SystemClock.elapsedRealtime()
                    )
                    audioCodecRecovery = audioCodecRecovery.evaluateAudioCodecRecovery(
                        generation = sourceGeneration,
                        state = state
                    )
                    // Idle/Resolving while a new source is being prepared does not replace the UI state.
                    val suppressInternalSwitchState = awaitingNewMedia ||
                        (waitingForRebuffer &&
                            (state == PlaybackState.Idle || state is PlaybackState.Resolving))
                    // Any ready-like state marks the source as having been ready. Idle, Resolving
                    // and Error leave the flag as it was, so a later error does not clear it.
                    when (state) {
                        is PlaybackState.Ready,
                        is PlaybackState.Playing,
                        is PlaybackState.Paused,
                        is PlaybackState.Buffering -> sourceHasBeenReady = true
                        is PlaybackState.Idle,
                        is PlaybackState.Resolving,
                        is PlaybackState.Error -> Unit
                    }
                    // The suppress flag is computed when the callback fires, outside the queued
                    // event, so it reflects awaitingNewMedia and waitingForRebuffer at that
                    // moment. sourceHasBeenReady in onBufferingChanged is read only when the event
                    // runs.
                    enqueueUserEvent("player_state") {
                        _uiState.value = _uiState.value.transitionPlaybackState(
                            target = state,
                            suppressInternalSwitchState = suppressInternalSwitchState
                        )
                    }
                }

                override fun onControlsRequested() {
                    requestControls()
                }

                override fun onSubtitleCuesChanged(cues: List<SubtitleCue>) = Unit

                override fun onBufferingChanged(buffering: Boolean) {
                    enqueueUserEvent("player_buffering") {
                        _uiState.value = _uiState.value.transitionPlayerBuffering(
                            buffering = buffering,
                            sourceHasBeenReady = sourceHasBeenReady
                        )
                    }
                }

                override fun onSeekFinished() {
                    scheduleEnqueueCheckpointSave()
                }

                override fun onPlaybackEnded() {
                    enqueueCheckpointSave()
                    submitHistoryReport(
                        showPlaybackErrors = true,
                        playbackQn = _uiState.value.currentQn,
                        completed = true
                    )
                    advancePlaybackAfterCompletion()
                }

                override fun onQualitiesChanged(qualities: List<QualityOption>) = Unit

                override fun onAudioTracksChanged(tracks: List<AudioTrackOption>) {
                    enqueueUserEvent("player_audio_tracks") {
                        _uiState.value = _uiState.value.withAudioTracksChanged(tracks)
                        // Only when no audio codec recovery is active and the new tracks include
                        // Dolby Vision audio. The restore shows no toast.
                        if (
                            audioCodecRecovery == null &&
                            HdrAuthorizationPlaybackModel.hasDolbyVisionAudioTrack(_uiState.value)
                        ) {
                            restoreDefaultAudioCodecIfAvailable(showToast = false)
                        }
                    }
                }

                // Marks that a rebuffer is awaited; Pause clears it.
                override fun onSourceActive() {
                    enqueueUserEvent("player_source_active") {
                        waitingForRebuffer = true
                    }
                }

                override fun onError(throwable: Throwable) {
                    enqueueUserEvent("player_error") {
                        _uiState.value = _uiState.value.withPlaybackErrorForUi(
                            throwable = throwable,
                            message = userFacingPlaybackErrorMessage(throwable)
                        )
                    }
                }

                override fun onProtocolMessage(message: String) {
                    // A protocol failure is recorded in the player settings repository, not in UI
                    // state.
                    if (HevcBaselineController.isProtocolFailure(message)) {
                        container.playerSettingsRepository.markDualCodecDashKnownBad()
                    }
                }
            }
        )
    val uiState: StateFlow<PlayerUiState> = _uiState

    fun dispatch(action: PlayerAction) {
        when (action) {
            is PlayerAction.Enter -> {
                // Every entry action runs the same steps in this order before loading. A pending
                // seek, current-video overrides, speed and a session play mode then do not carry
                // over to the new item.
                clearPendingSeek()
                restoreCurrentVideoDefaults()
                restorePlaybackSpeedForNewContent()
                playModeSessionOverride = false
                _uiState.update { it.copy(playMode = defaultPlayMode) }
                loadVideo(action.bvid, action.cid)
            }
            is PlayerAction.EnterCollection -> {
                clearPendingSeek()
                restoreCurrentVideoDefaults()
                restorePlaybackSpeedForNewContent()
                playModeSessionOverride = false
                _uiState.update { it.copy(playMode = defaultPlayMode) }
                loadVideo(action.bvid, action.cid, collectionMode = true)
            }
            is PlayerAction.EnterByAid -> {
                clearPendingSeek()
                restoreCurrentVideoDefaults()
                restorePlaybackSpeedForNewContent()
                playModeSessionOverride = false
                _uiState.update { it.copy(playMode = defaultPlayMode) }
                // An empty bvid is passed; the aid alone identifies the video.
                loadVideo("", aid = action.aid)
            }
            is PlayerAction.EnterPgc -> {
                clearPendingSeek()
                restoreCurrentVideoDefaults()
                restorePlaybackSpeedForNewContent()
                playModeSessionOverride = false
                _uiState.update { it.copy(playMode = defaultPlayMode) }
                loadPgc(action.seasonId, action.epId)
            }
            is PlayerAction.Play -> {
                // Play is ignored until a descriptor exists and no new media is awaited.
                if (!awaitingNewMedia && currentDescriptor != null) {
                    lastKnownPlaying = true
                    // Keeps a pending quality recovery's playWhenReady matched to the user's last
                    // play or pause.
                    qualitySourceRecovery = qualitySourceRecovery?.copy(playWhenReady = true)
                    controller.play()
                    // The deadline only starts if the source was ready at least once and the
                    // controller is back in Buffering or Resolving after play.
                    if (sourceHasBeenReady &&
                        (controller.state.value is PlaybackState.Buffering ||
                            controller.state.value is PlaybackState.Resolving)
                    ) {
                        // Keep a running deadline instead of restarting it.
                        if (sourcePreparationDeadline?.isActive == true) return
                        startSourcePreparationDeadline(sourceGeneration, true)
                    }
                }
            }
            is PlayerAction.RetryPlaybackDefaults -> {
                // Retry is only sent while a defaults load error is shown. The channel is
                // conflated, so repeated presses before it is read collapse into one.
                if (_uiState.value.playbackDefaultsLoadError != null) {
                    playbackDefaultsRetry.trySend(Unit)
                }
            }
            is PlayerAction.Pause -> {
                lastKnownPlaying = false
                // A rebuffer wait ends on pause: the deadline is cancelled and the flag is
                // cleared, so a later Play can start a fresh deadline.
                if (waitingForRebuffer) {
                    sourcePreparationDeadline?.cancel()
                    sourcePreparationDeadline = null
                    waitingForRebuffer = false
                }
                qualitySourceRecovery = qualitySourceRecovery?.copy(playWhenReady = false)
                controller.pause()
                // The playback checkpoint is saved after every pause.
                enqueueCheckpointSave()
            }
            is PlayerAction.Retry -> retryPlayback()
            is PlayerAction.TogglePlayPause -> togglePlayPause()
            is PlayerAction.Seek -> {
                clearPendingSeek()
                controller.seekTo(action.positionMs)
                // The auto-hide timer restarts only if controls are already visible, so a seek
                // never reveals hidden controls.
                if (_uiState.value.controlsVisible) {
                    startControlsAutoHide()
                }
            }
            is PlayerAction.TouchSeek -> touchSeek(action.direction)
            is PlayerAction.ToggleControls -> toggleControls()
            is PlayerAction.ToggleSettingsPanel -> toggleSettingsPanel()
            is PlayerAction.ToggleDiagnosticsOverlay -> {
                _uiState.update { it.copy(diagnosticsOverlayEnabled = !it.diagnosticsOverlayEnabled) }
            }
            is PlayerAction.ChangeQuality -> changeQuality(action.qn, action.label)
            is PlayerAction.ChangeAudioTrackPreference -> {
                // Audio track changes are dropped while a quality switch is pending or a loaded
                // source is not Ready.
                if (_uiState.value.qualitySwitchRequest == null &&
                    (currentDescriptor == null || controller.state.value is PlaybackState.Ready)
                ) {
                    // The override is recorded even when the chosen preference equals the current
                    // one.
                    currentSettingsOverrides += "audio_track"
                    if (audioTrackPreference != action.preference) {
                        audioTrackPreference = action.preference
                        controller.setAudioTrackPreference(action.preference)
                        _uiState.update { it.copy(audioTrackPreference = action.preference) }
                        // The reload keeps the explicitly requested quality, falling back to
                        // defaultQn.
                        if (currentDescriptor != null) {
                            // Reload the current source so the new audio track takes effect.
                            changeQuality(
                                requestedQualityQn ?: defaultQn,
                                "音轨 · ${action.preference.label}",
                                "音轨"
                            )
                        }
                    }
                }
            }
            is PlayerAction.ChangeSpeed -> changeSpeed(action.speed)
            is PlayerAction.CycleSpeed -> cycleSpeed()
            is PlayerAction.CyclePlayMode -> cyclePlayMode()
            is PlayerAction.SelectPlayMode -> {
                // Marks the play mode as chosen for this session; each entry action clears the
                // mark and restores defaultPlayMode.
                _uiState.update { it.copy(playMode = action.mode) }
                playModeSessionOverride = true
            }
            is PlayerAction.SelectPage -> {
                // Page selection is ignored in collection mode.
                if (!_uiState.value.collectionMode) {
                    playPage(action.index)
                }
            }
            is PlayerAction.SelectCollectionItem -> playCollectionItem(action.index)
            is PlayerAction.ShowCollectionQueue -> {
                if (_uiState.value.collectionMode && _uiState.value.collection != null) {
                    _uiState.update {
                        it.copy(
                            settingsPanelVisible = false,
                            modalReturnToSettings = it.settingsPanelVisible || it.modalReturnToSettings,
                            collectionQueueVisible = true
                        )
                    }
                    // Controls stay up while the queue is shown; DismissCollectionQueue makes them
                    // visible again.
                    controlsHideJob?.cancel()
                }
            }
            is PlayerAction.DismissCollectionQueue -> {
                _uiState.update { it.copy(controlsVisible = true, collectionQueueVisible = false) }
                restoreModalOrigin()
            }
            is PlayerAction.CancelCollectionLoad -> cancelCollectionLoad()
            is PlayerAction.PlayNext -> playQueueItem(_uiState.value.queueIndex + 1)
            is PlayerAction.PlayPrev -> playQueueItem(_uiState.value.queueIndex - 1)
            is PlayerAction.ToggleLock -> toggleLock()
            is PlayerAction.Replay -> replay()
            is PlayerAction.ToggleDanmaku -> toggleDanmaku()
            is PlayerAction.SetDanmakuAlpha -> {
                currentSettingsOverrides += "dm_alpha"
                // Alpha is clamped to 0.2..1.0, for example 0.05 becomes 0.2.
                val alpha = action.value.coerceIn(0.2f, 1.0f)
                _uiState.value = _uiState.value.copy(danmakuAlpha = alpha)
            }
            is PlayerAction.SetDanmakuSizeScale -> {
                currentSettingsOverrides += "dm_size"
                // Scale is clamped to 0.5..2.0, for example 3.0 becomes 2.0.
                val scale = action.value.coerceIn(0.5f, 2.0f)
                _uiState.value = _uiState.value.copy(danmakuSizeScale = scale)
            }
            is PlayerAction.SetDanmakuLaneCount -> setDanmakuLaneCount(action.value)
            is PlayerAction.SetDanmakuScreenArea -> {
                // Only percentages offered as choices are accepted.
                if (DanmakuScreenArea.choices.any { it.first == action.percent }) {
                    currentSettingsOverrides += "dm_area"
                    _uiState.update { it.copy(danmakuScreenArea = action.percent) }
                }
            }
            is PlayerAction.SetDanmakuSpeedScale -> {
                currentSettingsOverrides += "dm_speed"
                // Speed scale is clamped to 0.5..2.0, for example 0.1 becomes 0.5.
                val scale = action.value.coerceIn(0.5f, 2.0f)
                _uiState.value = _uiState.value.copy(danmakuSpeedScale = scale)
            }
            is PlayerAction.SetDanmakuOutline -> {
                currentSettingsOverrides += "dm_outline"
                _uiState.value = _uiState.value.copy(danmakuOutline = action.enabled)
            }
            is PlayerAction.ToggleSubtitle -> toggleSubtitle()
            is PlayerAction.SetSubtitleMode -> setSubtitleMode(action.mode)
            is PlayerAction.SetVideoAspectRatio -> {
                currentSettingsOverrides += "aspect"
                _uiState.value = _uiState.value.copy(videoAspectRatio = action.ratio)
            }
            is PlayerAction.SetVideoScaleMode -> {
                currentSettingsOverrides += "scale"
                _uiState.value = _uiState.value.copy(videoScaleMode = action.mode)
            }
            is PlayerAction.SelectSubtitle -> selectSubtitle(action.index)
            is PlayerAction.SetSubtitleFontSize -> setSubtitleFontSize(action.percentage)
            is PlayerAction.SetSubtitleTimeOffsetMs -> setSubtitleTimeOffset(action.offsetMs)
            is PlayerAction.SetSubtitleBackgroundAlpha -> setSubtitleBackgroundAlpha(action.alpha)
            PlayerAction.ToggleSubtitleOutline ->
                setSubtitleOutlineEnabled(!_uiState.value.subtitleOutlineEnabled)
            is PlayerAction.ToggleLike -> toggleLike()
            is PlayerAction.ToggleCoin -> toggleCoin()
            is PlayerAction.SelectCoinNumber -> {
                // Coin count only changes while the confirmation is open and no coin action runs.
                // It is clamped to 1..2, for example 3 becomes 2.
                if (_uiState.value.coinConfirmationVisible && !_uiState.value.coinActionInProgress) {
                    _uiState.value = _uiState.value.copy(coinNumber = action.number.coerceIn(1, 2))
                }
            }
            PlayerAction.ConfirmCoin -> confirmCoin()
            PlayerAction.DismissCoinConfirmation -> dismissCoinConfirmation()
            is PlayerAction.ToggleFavorite -> toggleFavorite()
            is PlayerAction.RetryFavoriteFolders -> loadFavoriteFolders()
            is PlayerAction.SelectFavoriteFolder -> updateFavoriteFolder(action.folderId)
            is PlayerAction.DismissFavoriteFolderPicker -> dismissFavoriteFolderPicker()
            is PlayerAction.BeginRemoteScrub -> beginRemoteScrub(action.direction)
            is PlayerAction.StepRemoteScrub -> stepRemoteScrub(action.direction)
            is PlayerAction.FinishRemoteScrub -> finishRemoteScrub(action.commit)
            is PlayerAction.FastForward -> {
                fastForward()
                if (_uiState.value.controlsVisible) {
                    startControlsAutoHide()
                }
            }
            is PlayerAction.Rewind -> {
                rewind()
                if (_uiState.value.controlsVisible) {
                    startControlsAutoHide()
                }
            }
        }
    }
}
