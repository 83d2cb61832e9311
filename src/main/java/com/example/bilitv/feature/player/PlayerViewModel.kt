package com.example.bilitv.feature.player

import android.graphics.Color
import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.PgcLoginRequiredException
import com.example.bilitv.core.content.PgcPlaybackUnavailableException
import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.PlaybackCheckpointWriter
import com.example.bilitv.core.content.SubtitleRepository
import com.example.bilitv.core.content.SubtitleTrackLookup
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.danmaku.ActiveDanmaku
import com.example.bilitv.core.danmaku.DanmakuMode
import com.example.bilitv.core.danmaku.DanmakuRenderPolicy
import com.example.bilitv.core.danmaku.DanmakuScheduler
import com.example.bilitv.core.danmaku.DanmakuSource
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.ContentRef
import com.example.bilitv.core.model.DanmakuKeywordRules
import com.example.bilitv.core.model.DanmakuScreenArea
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackRequest
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.QualityOption
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.SubtitleTrack
import com.example.bilitv.core.model.VideoPage
import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.player.PlaybackSessionFactory
import com.example.bilitv.core.subtitle.SubtitleCue
import com.example.bilitv.core.subtitle.SubtitleCueTimeline
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Turns PlayerAction values into PlayerUiState updates and PlaybackSession calls.
 *
 * Most state here is internal rather than private, so other files in the same module can read and
 * change it directly. The private fields can only be touched from inside this class.
 */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    internal val videoRepository: VideoRepository,
    internal val accountRepository: AccountRepository,
    internal val sessionRepository: SessionRepository,
    internal val checkpointRepository: PlaybackCheckpointRepository,
    private val checkpointWriter: PlaybackCheckpointWriter,
    private val playbackSessionFactory: PlaybackSessionFactory,
    private val subtitleRepository: SubtitleRepository,
    private val danmakuRepository: DanmakuSource,
    internal val userPreferencesRepository: UserPreferencesStore,
) : ViewModel() {
    /**
     * Limits refreshExpiredPlaybackAddress to one attempt per prepared source; preparePlayback
     * sets it back to false only when the call is not itself that automatic refresh, so a
     * refreshed address that expires again goes to the error path instead of looping.
     */
    private var addressRefreshAttempted = false
    /**
     * True from a full source change until applyPlaybackDescriptor hands new media to the session;
     * while it is true the Play action does nothing, so the user cannot start the paused old
     * source during loading.
     */
    internal var awaitingNewMedia = true
    /**
     * The five-second save loop started by startCheckpointLoop. A full source change cancels it; a
     * rebuild of the same item (preserveSubtitleSelection true) leaves it running.
     */
    internal var checkpointJob: Job? = null
    /**
     * Bvid and cid of the last explicit collection request, kept even when the request was
     * rejected so retryPlayback can reissue it while no collection is loaded; loadPgc and
     * non-collection loads set it to null.
     */
    private var collectionRequest: Pair<String, Long?>? = null
    /**
     * The pending auto-hide of the controls. startControlsAutoHide always cancels the previous one
     * first, so at most one hide timer is live.
     */
    private var controlsHideJob: Job? = null
    /**
     * The descriptor last handed to the session, or null while nothing is applied; with null,
     * Play, replay, address refresh and decoder fallback all return without doing anything.
     */
    internal var currentDescriptor: PlaybackDescriptor? = null
    internal var currentDurationMs = 0L
    /**
     * Ids of the selected season episode, set in loadPgc and playPage and passed to getPgcPlayback
     * when the episode cannot be found again in pgcEpisodes.
     */
    internal var currentPgcAid = 0L
    internal var currentPgcCid = 0L
    internal var currentPgcEpId = 0L
    /**
     * Positive only while a season is playing; many branches test it with > 0 to take the PGC path
     * for playback, retries and subtitles, and to refuse like, coin and favorite.
     */
    internal var currentSeasonId = 0L
    private var danmakuJob: Job? = null
    /**
     * Allows one codec fallback per source. Reset by new loads and by any preparePlayback call
     * that is neither an automatic address refresh nor a codec fallback, so automatic rebuilds
     * cannot trigger a second fallback.
     */
    private var decoderFallbackAttempted = false
    internal var favoriteJob: Job? = null
    internal var interactionJob: Job? = null
    internal var pendingCollectionLoad: CollectionPageLoad? = null
    /**
     * Target and direction of the last stepped seek; seekByStep builds on them so quick repeated
     * steps add up, and any direct seek, scrub end or new load clears them through
     * clearPendingSeek.
     */
    private var pendingSeekDirection = 0
    private var pendingSeekTargetMs: Long? = null
    /**
     * True once the user picks or cycles a play mode; every Enter action sets it back to false and
     * reapplies defaultPlayMode.
     */
    internal var playModeSessionOverride = false
    /**
     * Label of the source being prepared by changeQuality; beginSourceChange resets it to null.
     */
    internal var preparingQualitySourceLabel: String? = null
    // Set while a source is rebuilt for another quality, so the old playback state can be restored.
    internal var qualitySourceRecovery: QualitySourceRecovery? = null
    /**
     * True while restorePreviousQualitySource waits for the restored source to reach Ready;
     * beginSourceChange and a failed restore set it back to false.
     */
    internal var recoveringQualitySource = false
    /**
     * Duration the scrub preview is clamped to, captured from the Ready state when the scrub
     * starts so later steps do not depend on the state still being Ready.
     */
    private var remoteScrubDurationMs = 0L
    /**
     * Preview position while remote scrubbing; the clock poll shows it instead of the real
     * position. It is non-null only between beginRemoteScrub and finishRemoteScrub or
     * clearPendingSeek.
     */
    internal var remoteScrubTargetMs: Long? = null
    /**
     * Quality number last asked for; null falls back to defaultQn in rebuilds, and
     * applyPlaybackDescriptor overwrites it with the quality it was given, which may be 0 for
     * automatic.
     */
    internal var requestedQualityQn: Int? = null
    /**
     * Once applyPlaybackDescriptor has run, later preparePlayback calls for the same item skip the
     * checkpoint lookup, so quality changes and retries keep their own position; loadPgc and
     * playPage set it back to false.
     */
    internal var resumedFromCheckpoint = false
    /**
     * Counter bumped only by beginSourceChange. Jobs keep the value they started with and treat a
     * mismatch as being superseded.
     */
    internal var sourceGeneration = 0L
    /**
     * Whether the current source reached Ready at least once; Play arms a rebuffer deadline only
     * then, and a full source change or applyPlaybackDescriptor sets it back to false.
     */
    internal var sourceHasBeenReady = false
    internal var sourceJob: Job? = null
    /**
     * Job that waits for the current source to become ready; cancelled and set to null by
     * beginSourceChange and by a Pause during a rebuffer wait.
     */
    internal var sourcePreparationDeadline: Job? = null
    /**
     * Bumped whenever subtitle work is cancelled or restarted, so a subtitle result that arrives
     * for an older number can be recognised as stale.
     */
    internal var subtitleGeneration = 0L
    internal var subtitleJob: Job? = null
    /**
     * Temporary subtitle offset used by subtitleAt in place of the saved one while the user
     * previews it; null means no preview, and restoreCurrentVideoDefaults clears it on every
     * Enter.
     */
    private var subtitlePreviewOffsetMs: Int? = null
    internal var subtitleTimeline: SubtitleCueTimeline? = null
    /**
     * Position to resume from after a preparation timeout; retryPlayback prefers it over the
     * session's position, and a new source or applied descriptor clears it.
     */
    internal var timedOutSourcePositionMs: Long? = null
    /**
     * True while the running deadline is a rebuffer wait started from Play, so Pause knows it may
     * cancel it.
     */
    internal var waitingForRebuffer = false

    /**
     * Single store of screen state; internal so helpers in the module can write it directly, while
     * the UI only gets the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(PlayerUiState())
    private val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()
    private val playbackDefaultsSaver = PlaybackDefaultsSaveCoordinator(_uiState, viewModelScope)
    /**
     * Conflated, so several retry taps before the handler reads the channel collapse into one
     * signal, and trySend does not fail for a full buffer.
     */
    internal val playbackDefaultsRetry = Channel<Unit>(Channel.CONFLATED)
    /**
     * Keys of settings changed in this session, such as "dm_alpha" or "audio_track". Adding a key
     * that is already present leaves the set unchanged, so a key is never recorded twice.
     */
    internal val currentSettingsOverrides: MutableSet<String> = mutableSetOf()
    /**
     * Position, duration and playing flag, written by the 250 ms poll and by the scrub functions,
     * kept apart from _uiState.
     */
    internal val _playbackClock = MutableStateFlow(PlayerPlaybackClock())
    private val playbackClock: StateFlow<PlayerPlaybackClock> = _playbackClock.asStateFlow()
    /**
     * Position the danmaku overlay draws at; the clock poll updates it with the real position,
     * never with the scrub preview.
     */
    internal val _danmakuOverlayState = MutableStateFlow(PlayerDanmakuOverlayState())
    private val danmakuOverlayState: StateFlow<PlayerDanmakuOverlayState> = _danmakuOverlayState.asStateFlow()
    /**
     * Current subtitle line; an empty string means nothing is shown.
     */
    internal val _subtitleText = MutableStateFlow("")
    private val subtitleText: StateFlow<String> = _subtitleText.asStateFlow()
    /**
     * Created once per ViewModel and released in onCleared; every playback command goes through
     * it.
     */
    internal val controller: PlaybackSession = playbackSessionFactory.create()
    /**
     * Holds loaded danmaku and publishes the active set, which a collector in init passes on to
     * the overlay.
     */
    internal val danmakuScheduler = DanmakuScheduler()
    internal var currentBvid: String = ""
    internal var currentPgcBvid: String = ""
    private var pgcEpisodes: List<PgcEpisode> = emptyList()
    internal var currentContentKey: String = ""
    /**
     * Account key stamped on saved checkpoints; applyPlaybackDescriptor sets it from the key
     * captured when the source was fetched, so later saves stay with the account that started the
     * source.
     */
    private var checkpointAccountKey: String = "guest"
    internal var currentAid = 0L
    internal var currentCid = 0L
    /**
     * Quality number used whenever requestedQualityQn is null; starts at 80.
     */
    internal var defaultQn = 80
    internal var audioTrackPreference = AudioTrackPreference.AUTO
    internal var audioLevelingMode = AudioLevelingMode.OFF
    internal var configuredPlaybackSpeed = 1f
    internal var rememberPlaybackSpeed = false
    internal var defaultPlayMode = PlayMode.SEQUENCE
    /**
     * Codec preference of the applied source; replay reuses it, changeQuality stores it for
     * recovery, and fallbackFromUnsupportedDecoder passes it so the session can offer a different
     * one.
     */
    private var currentSourceCodecPreference: String = "AVC"
    /**
     * Audio preference the applied source was built with, stored in QualitySourceRecovery so an
     * undone audio change can put it back.
     */
    internal var currentSourceAudioPreference: AudioTrackPreference = AudioTrackPreference.AUTO
    /**
     * Word inserted into the recovery messages; restorePreviousQualitySource sets it from the
     * recovery record, so it can be the quality label or the audio-track label passed to
     * changeQuality.
     */
    internal var recoveringSourceLabel: String = "画质"
    /**
     * Play intent, set by Play, Pause, new loads and replay; rebuilds use it to decide whether the
     * new source starts playing.
     */
    internal var lastKnownPlaying = false
    /**
     * Parsed subtitle timelines keyed by bvid, cid and track; rebuilds of the same item keep it,
     * while a full source change clears it.
     */
    internal val cachedSubtitleTimelines = SubtitleTimelineCache()
    /**
     * Mode restored when subtitles are toggled back on; never OFF, because only non-OFF modes are
     * written to it.
     */
    private var lastEnabledSubtitleMode = SubtitleMode.AUTO
    internal var aiSubtitleAuto = false
    internal var danmakuScrollEnabled = true
    internal var danmakuTopEnabled = true
    internal var danmakuBottomEnabled = true
    internal var danmakuColorEnabled = true
    /**
     * Together with the keyword lists and the per-mode flags below, these filters are applied by
     * visibleDanmaku to every active danmaku set.
     */
    internal var danmakuSmartFilterLevel: DanmakuSmartFilterLevel = DanmakuSmartFilterLevel.OFF
    internal var danmakuExactBlockedWords: List<String> = emptyList()
    internal var danmakuContainsBlockedWords: List<String> = emptyList()
    /**
     * Segment numbers already requested since the last startDanmaku, so each segment is fetched at
     * most once per run.
     */
    private val loadedSegments: MutableSet<Int> = mutableSetOf()
    /**
     * Keys of the form account:bvid for likes being sent; a second tap while the key is present is
     * ignored, and the key is removed when the request ends.
     */
    private val likeOperationsInFlight: MutableSet<String> = mutableSetOf()
    /**
     * Keys of the form account:bvid for coin requests still running; used to drop taps and
     * confirmations for the same video and account.
     */
    private val coinOperationsInFlight: MutableSet<String> = mutableSetOf()
    /**
     * Coin attempts whose outcome is not known yet; while a key is here toggleCoin and confirmCoin
     * refuse to send another coin for that account and video.
     */
    private val uncertainCoinAttempts: MutableSet<String> = mutableSetOf()
    /**
     * Coin attempts confirmed during this ViewModel's life; used to refuse giving coins a second
     * time in the same session.
     */
    private val confirmedCoinAttempts: MutableSet<String> = mutableSetOf()
    /**
     * Keys of the form account:aid for favorite writes running; beginSourceChange clears it
     * together with cancelling favoriteJob.
     */
    internal val favoriteOperationsInFlight: MutableSet<String> = mutableSetOf()
    /**
     * Account key for interaction work, seeded from the session at creation; operations capture it
     * and drop their results if it has changed by the time they finish.
     */
    internal var observedInteractionAccountKey: String? = interactionAccountKey(
        isLoggedIn = sessionRepository.session.value.isLoggedIn,
        userId = sessionRepository.session.value.userId,
    )
    /**
     * Handle to the clock poll so onCleared can stop it.
     */
    private var playbackClockJob: Job? = null
    /**
     * Whether the controls were showing when the settings panel opened, so closing the panel can
     * put them back the same way.
     */
    private var settingsReturnControlsVisible = false

    /**
     * Each collector runs in its own viewModelScope coroutine, so they all stop when the ViewModel
     * is cleared.
     */
    init {
        viewModelScope.launch {
            // Follows login and account changes for the interaction and checkpoint keys.
            sessionRepository.session.collect(SessionAccountCollector(this@PlayerViewModel))
        }
        viewModelScope.launch {
            // Session state changes are turned into UI state by the collector, which is also where
            // Ready, Ended and errors reach handlers in this class.
            controller.state.collect(PlaybackStateCollector(this@PlayerViewModel))
        }
        viewModelScope.launch {
            controller.audioTrackSelection.collect(AudioTrackSelectionCollector(this@PlayerViewModel))
        }
        viewModelScope.launch {
            controller.videoInputFormat.collect(VideoInputFormatCollector(this@PlayerViewModel))
        }
        viewModelScope.launch {
            controller.diagnostics.collect(PlayerDiagnosticsCollector(this@PlayerViewModel))
        }
        // Polls the player every 250 ms to publish the clock, the danmaku position and the subtitle line.
        playbackClockJob = viewModelScope.launch {
            // Runs until viewModelScope is cancelled; only Ready states publish, so in every other
            // state the last published clock, overlay position and subtitle stay on screen.
            while (true) {
                delay(250)
                val state = _uiState.value.playbackState
                if (state is PlaybackState.Ready) {
                    val position = controller.currentPosition()
                    // While scrubbing, the preview target replaces the real position and
                    // seekPreview tells the UI; session duration and playing flag win over the
                    // state's when the session reports them.
                    _playbackClock.value = PlayerPlaybackClock(
                        positionMs = remoteScrubTargetMs ?: position,
                        seekPreview = remoteScrubTargetMs != null,
                        durationMs = controller.currentDurationMs() ?: state.durationMs,
                        isPlaying = controller.isPlaying() ?: state.playing,
                        isReady = true,
                    )
                    // The overlay always follows the real position, so danmaku keep moving while a
                    // scrub preview is shown.
                    _danmakuOverlayState.value = _danmakuOverlayState.value.copy(positionMs = position)
                    // A disabled subtitle forces an empty line even when a timeline is loaded.
                    val text = if (_uiState.value.subtitleEnabled) {
                        subtitleAt(position)
                    } else {
                        ""
                    }
                    if (_subtitleText.value != text) {
                        _subtitleText.value = text
                    }
                }
            }
        }
        viewModelScope.launch {
            danmakuScheduler.activeDanmaku.collect(PlayerDanmakuCollector(this@PlayerViewModel))
        }
        viewModelScope.launch {
            val retryHandler = PlaybackDefaultsRetryHandler(this@PlayerViewModel)
            // retryWhen lets a failed preferences read restart the collection when the handler
            // says so, instead of ending it for good.
            userPreferencesRepository.preferences
                .retryWhen { error, _ -> retryHandler.handle(error) }
                .collect(PlayerPreferencesCollector(this@PlayerViewModel))
        }
    }

    fun getUiState(): StateFlow<PlayerUiState> = uiState
    internal fun getPlaybackClock(): StateFlow<PlayerPlaybackClock> = playbackClock
    internal fun getDanmakuOverlayState(): StateFlow<PlayerDanmakuOverlayState> = danmakuOverlayState
    fun getSubtitleText(): StateFlow<String> = subtitleText

    fun bindTextureView(textureView: TextureView) {
        controller.bindTextureView(textureView)
    }

    /**
     * Single entry point for the UI; it runs synchronously and launches coroutines for any network
     * or session work that has to wait.
     */
    fun dispatch(action: PlayerAction) {
        when (action) {
            is PlayerAction.Enter -> {
                // Every Enter variant resets seeks, session overrides and speed, and reapplies the
                // default play mode before loading, so nothing set for the previous content
                // carries over.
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
                loadVideo(action.bvid, action.cid, explicitCollection = true)
            }
            is PlayerAction.EnterByAid -> {
                clearPendingSeek()
                restoreCurrentVideoDefaults()
                restorePlaybackSpeedForNewContent()
                playModeSessionOverride = false
                _uiState.update { it.copy(playMode = defaultPlayMode) }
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
                // Ignored until a source has been applied.
                if (!awaitingNewMedia && currentDescriptor != null) {
                    lastKnownPlaying = true
                    // Keeps a pending quality recovery in step with the user, so a restore resumes
                    // in the state the user last chose.
                    qualitySourceRecovery = qualitySourceRecovery?.copy(playWhenReady = true)
                    controller.play()
                    // After the source was Ready once, a Play during Buffering or Resolving counts
                    // as a rebuffer wait and gets a deadline, marked as rebuffering so Pause can
                    // cancel it.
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
                // Only signals while a defaults load error is shown, waking the retry handler
                // through the conflated channel.
                if (_uiState.value.playbackDefaultsLoadError != null) {
                    playbackDefaultsRetry.trySend(Unit)
                }
            }
            is PlayerAction.Pause -> {
                lastKnownPlaying = false
                // Cancels a running rebuffer deadline, so a paused stall is not reported as a
                // timeout.
                if (waitingForRebuffer) {
                    sourcePreparationDeadline?.cancel()
                    sourcePreparationDeadline = null
                    waitingForRebuffer = false
                }
                qualitySourceRecovery = qualitySourceRecovery?.copy(playWhenReady = false)
                controller.pause()
                // dispatch is not a suspend function, so the position is handed to the writer's
                // queue instead of being saved here.
                enqueueCheckpointSave()
            }
            is PlayerAction.Retry -> retryPlayback()
            is PlayerAction.TogglePlayPause -> togglePlayPause()
            is PlayerAction.Seek -> {
                // A direct seek discards any stepped-seek or scrub state, so the next step starts
                // from the new position.
                clearPendingSeek()
                controller.seekTo(action.positionMs)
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
                // Audio changes are refused while a quality switch is pending, or while a loaded
                // source is not Ready.
                if (_uiState.value.qualitySwitchRequest == null &&
                    (currentDescriptor == null || controller.state.value is PlaybackState.Ready)
                ) {
                    // Recorded even when the preference does not change.
                    currentSettingsOverrides += "audio_track"
                    if (audioTrackPreference != action.preference) {
                        audioTrackPreference = action.preference
                        controller.setAudioTrackPreference(action.preference)
                        _uiState.update { it.copy(audioTrackPreference = action.preference) }
                        // With no source loaded only the preference is stored; it takes effect on
                        // the next applyPlaybackDescriptor.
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
                // Marks the mode as chosen by the user for this session.
                _uiState.update { it.copy(playMode = action.mode) }
                playModeSessionOverride = true
            }
            is PlayerAction.SelectPage -> {
                // Pages cannot be picked in collection mode, where the queue is the collection.
                if (!_uiState.value.collectionMode) {
                    playPage(action.index)
                }
            }
            is PlayerAction.SelectCollectionItem -> playCollectionItem(action.index)
            is PlayerAction.ShowCollectionQueue -> {
                if (_uiState.value.collectionMode && _uiState.value.collection != null) {
                    // The picker takes over from the settings panel; modalReturnToSettings records
                    // whether to reopen it afterwards and keeps a true value left by an earlier
                    // modal.
                    _uiState.update {
                        it.copy(
                            settingsPanelVisible = false,
                            modalReturnToSettings = it.settingsPanelVisible || it.modalReturnToSettings,
                            collectionPickerVisible = true
                        )
                    }
                    // Controls stay up while the picker is open.
                    controlsHideJob?.cancel()
                }
            }
            is PlayerAction.DismissCollectionQueue -> {
                _uiState.update { it.copy(controlsVisible = true, collectionPickerVisible = false) }
                // Reopens settings if the picker came from there, otherwise restarts auto-hide.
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
                // Clamped to 0.2–1.0, e.g. 0.1 becomes 0.2 and 1.5 becomes 1.0.
                val alpha = action.value.coerceIn(0.2f, 1.0f)
                _uiState.value = _uiState.value.copy(danmakuAlpha = alpha)
            }
            is PlayerAction.SetDanmakuSizeScale -> {
                currentSettingsOverrides += "dm_size"
                // Clamped to 0.5–2.0, e.g. 3.0 becomes 2.0.
                val scale = action.value.coerceIn(0.5f, 2.0f)
                _uiState.value = _uiState.value.copy(danmakuSizeScale = scale)
            }
            is PlayerAction.SetDanmakuLaneCount -> setDanmakuLaneCount(action.value)
            is PlayerAction.SetDanmakuScreenArea -> {
                // Only percentages offered as choices are accepted.
                if (DanmakuScreenArea.choices.any { it.first == action.percent }) {
                    // Recorded only after the percentage has passed the choices check.
                    currentSettingsOverrides += "dm_area"
                    _uiState.update { it.copy(danmakuScreenAreaPercent = action.percent) }
                }
            }
            is PlayerAction.SetDanmakuSpeedScale -> {
                currentSettingsOverrides += "dm_speed"
                // Same 0.5–2.0 clamp as the size scale.
                val scale = action.value.coerceIn(0.5f, 2.0f)
                _uiState.value = _uiState.value.copy(danmakuSpeedScale = scale)
            }
            is PlayerAction.SetDanmakuOutline -> {
                currentSettingsOverrides += "dm_outline"
                _uiState.value = _uiState.value.copy(danmakuOutlineEnabled = action.enabled)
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
            // Flips the current outline setting and records it as an override.
            PlayerAction.ToggleSubtitleOutline ->
                setSubtitleOutlineEnabled(!_uiState.value.subtitleOutlineEnabled)
            is PlayerAction.ToggleLike -> toggleLike()
            is PlayerAction.ToggleCoin -> toggleCoin()
            is PlayerAction.SelectCoinNumber -> {
                // The coin number can change only while the confirmation is open and no request
                // runs; it is clamped to 1 or 2, e.g. 3 becomes 2.
                if (_uiState.value.coinConfirmationVisible && !_uiState.value.coinActionInProgress) {
                    _uiState.value = _uiState.value.copy(selectedCoinNumber = action.number.coerceIn(1, 2))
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
                // Steps only in Ready; the auto-hide timer restarts only when the controls are
                // already showing.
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

    /**
     * Validates the request, stores the collection context, saves the old position through a
     * snapshot, starts a new generation and launches loadVideoBody with everything it needs.
     */
    private fun loadVideo(
        bvid: String,
        cid: Long? = null,
        aid: Long? = null,
        explicitCollection: Boolean = false,
        collectionIndex: Int? = null,
        resumeCollectionLoad: CollectionPageLoad? = null
    ) {
        // Non-positive aids are treated as absent.
        val requestedAid = aid?.takeIf { it > 0L }
        // Rejected when there is neither a bvid nor a positive aid, or, for an explicit
        // collection, when the bvid is not BV plus ten letters or digits or the cid is zero or
        // negative; a null cid passes.
        if (bvid.isBlank() && requestedAid == null ||
            (explicitCollection && (!Regex("BV[0-9A-Za-z]{10}").matches(bvid) || cid?.let { it <= 0L } == true))
        ) {
            // Only a rejected collection request tears down playback and shows a recoverable error.
            // Any other rejection just sets a message and leaves the current video playing.
            if (explicitCollection) {
                pendingCollectionLoad = null
                // Queues the old video's position before beginSourceChange and the resets below
                // clear the content key the snapshot needs.
                enqueueCheckpointSave()
                beginSourceChange()
                currentDescriptor = null
                currentContentKey = ""
                currentDurationMs = 0L
                currentBvid = ""
                currentAid = 0L
                currentCid = 0L
                currentSeasonId = 0L
                currentPgcEpId = 0L
                currentPgcBvid = ""
                currentPgcAid = 0L
                currentPgcCid = 0L
                pgcEpisodes = emptyList()
                // The rejected request is still stored so a retry in collection mode reissues it.
                collectionRequest = bvid to cid
                _uiState.update {
                    it.copy(
                        playbackState = PlaybackState.Error(
                            kind = "InvalidCollection",
                            recoverable = true
                        ),
                        title = "",
                        collectionMode = true,
                        collection = null,
                        currentCollectionIndex = 0,
                        collectionLoadProgress = null,
                        currentBvid = bvid,
                        currentAid = 0L,
                        currentCid = 0L,
                        isPgc = false,
                        error = "合集视频标识无效，请重试"
                    )
                }
            } else {
                // Only an error message is set; the current source, generation and state stay as
                // they were.
                _uiState.update { it.copy(error = "视频标识无效") }
            }
            return
        }
        // Without a bvid the request falls back to the av id.
        val lookupKey = bvid.ifBlank { "av$requestedAid" }
        // The loaded collection is kept only when moving within it by index; a fresh collection
        // entry starts without one.
        val retainedCollection = _uiState.value.collection
            .takeIf { explicitCollection && collectionIndex != null }
        // A resumed collection load carries its progress into the new job; any other load drops
        // the pending one.
        pendingCollectionLoad = resumeCollectionLoad
        collectionRequest = if (explicitCollection) bvid to cid else null
        clearPendingSeek()
        interactionJob?.cancel()
        // A new load always intends to play.
        lastKnownPlaying = true
        decoderFallbackAttempted = false
        // The snapshot is taken before beginSourceChange, so it reflects the state before the
        // switch. The returned generation is how late results are recognised as stale.
        val checkpoint = checkpointSnapshot()
        val generation = beginSourceChange()
        sourceJob = viewModelScope.launch {
            loadVideoBody(
                generation = generation,
                bvid = bvid,
                lookupAid = requestedAid,
                lookupKey = lookupKey,
                collectionIndex = collectionIndex,
                explicitCollection = explicitCollection,
                retainedCollection = retainedCollection,
                resumeCollectionLoad = resumeCollectionLoad,
                cid = cid,
                switchingCheckpoint = checkpoint,
                scope = this,
            )
        }
    }

    /**
     * Loads a season, turns its episodes into pages, picks the requested episode or the first, and
     * prepares playback; errors map to non-recoverable Error states with messages.
     */
    private fun loadPgc(
        seasonId: Long,
        requestedEpId: Long?
    ) {
        collectionRequest = null
        pendingCollectionLoad = null
        clearPendingSeek()
        interactionJob?.cancel()
        lastKnownPlaying = true
        decoderFallbackAttempted = false
        val generation = beginSourceChange()
        sourceJob = viewModelScope.launch {
            // Saves first, while currentContentKey still names the outgoing source, then gives up
            // if a newer change began during the save.
            saveCheckpoint()
            if (generation != sourceGeneration) return@launch
            currentDescriptor = null
            currentContentKey = ""
            currentDurationMs = 0L
            currentBvid = ""
            currentAid = 0L
            currentSeasonId = seasonId
            currentPgcEpId = 0L
            currentPgcBvid = ""
            currentPgcAid = 0L
            currentPgcCid = 0L
            resumedFromCheckpoint = false
            // Keep the rest of the screen state, reset the per-source flags while the season resolves.
            _uiState.value = _uiState.value.copy(
                playbackState = PlaybackState.Resolving(seasonId.toString()),
                isBuffering = false,
                isPgc = true,
                collectionMode = false,
                collection = null,
                collectionLoadProgress = null,
                currentBvid = "",
                currentAid = 0L,
                currentCid = 0L,
                playbackEndActionReady = false,
                controlsVisible = true,
                error = null
            )
            try {
                // Bounded by the 15 s limit in awaitSourceInfo.
                val season = awaitSourceInfo {
                    fetchPgcSeason(seasonId)
                }
                if (generation != sourceGeneration) return@launch
                // Pages number from 1 and show the episode's index label, or a label built from
                // that number when it is blank, followed by the title; trim removes the space when
                // the title is empty.
                val collection = season.episodes.mapIndexed { index, episode ->
                    VideoPage(
                        cid = episode.cid,
                        page = index + 1,
                        title = (episode.indexShow.ifBlank {
                            "\u7b2c${index + 1}\u96c6"
                        } + " " + episode.title).trim(),
                        duration = episode.duration
                    )
                }
                if (collection.isEmpty()) {
                    _uiState.value = _uiState.value.copy(
                        playbackState = PlaybackState.Error("EmptySeason", false),
                        error = "\u8be5\u5267\u96c6\u6682\u65e0\u53ef\u7528\u5206\u96c6"
                    )
                    return@launch
                }
                pgcEpisodes = season.episodes
                // indexOfFirst gives -1 when requestedEpId is null or absent, and takeIf turns
                // that into 0, so a request for an unknown episode starts with the first.
                val initialIndex = season.episodes.indexOfFirst { episode ->
                    requestedEpId?.let { requested -> episode.epId == requested } == true
                }.takeIf { index -> index >= 0 } ?: 0
                val initialEpisode = season.episodes[initialIndex]
                currentPgcEpId = initialEpisode.epId
                currentPgcBvid = initialEpisode.bvid
                currentPgcAid = initialEpisode.aid
                currentPgcCid = initialEpisode.cid
                // currentCid mirrors the episode cid, since danmaku and subtitles key on
                // currentCid for seasons as well.
                currentCid = initialEpisode.cid
                _uiState.value = _uiState.value.copy(
                    pages = collection,
                    currentPageIndex = initialIndex,
                    currentCid = initialEpisode.cid,
                    title = season.title
                )
                // resumedFromCheckpoint was reset above, so preparePlayback may still resume from
                // a saved position even though 0 is passed.
                preparePlayback(defaultQn, 0L, generation)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so a superseded load ends quietly instead of being
                // shown as an error.
                throw ce
            } catch (_: PgcLoginRequiredException) {
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("LoginRequired", false),
                    error = "\u5f71\u89c6\u5185\u5bb9\u9700\u767b\u5f55\u540e\u89c2\u770b\uff0c\u8bf7\u5148\u767b\u5f55 B \u7ad9\u8d26\u53f7"
                )
            } catch (_: PgcPlaybackUnavailableException) {
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("PgcUnavailable", false),
                    error = "\u8be5\u5f71\u89c6\u5185\u5bb9\u6682\u65f6\u65e0\u6cd5\u64ad\u653e\uff1a\u53ef\u80fd\u4e3a\u5730\u533a/\u7248\u6743\u9650\u5236\u6216\u98ce\u63a7\u62e6\u622a\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u6216\u66f4\u6362\u7f51\u7edc"
                )
            } catch (e: Exception) {
                // Any other failure, including a timeout, is shown with the exception message
                // appended.
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("NetworkUnavailable", false),
                    error = "\u83b7\u53d6\u5f71\u89c6\u4fe1\u606f\u5931\u8d25: " + e.message
                )
            }
        }
    }

    /**
     * Returns the block's value, rethrows the block's own exception through getOrThrow, and throws
     * SourceInfoTimeoutException after 15 000 ms.
     */
    internal suspend fun <T> awaitSourceInfo(block: suspend () -> T): T {
        // Failures of the block are captured so that only the timeout yields null.
        val response = withTimeoutOrNull(15_000L) { runCatching { block() } }
            ?: throw SourceInfoTimeoutException()
        return response.getOrThrow()
    }

    /**
     * Resolves a descriptor for the current video or episode, works out the checkpoint resume
     * position, refreshes any quality recovery record and passes everything to
     * applyPlaybackDescriptor. It checks the generation after each suspension and returns silently
     * when superseded; fetch failures propagate to the caller.
     */
    internal suspend fun preparePlayback(
        quality: Int?,
        resumeMs: Long,
        generation: Long? = null,
        playWhenReady: Boolean = true,
        automaticAddressRefresh: Boolean = false,
        codecPreferenceOverride: String? = null,
        automaticCodecFallback: Boolean = false,
        qualityRecoveryCandidate: QualitySourceRecovery? = null,
    ) {
        // Only a call that is not an automatic refresh re-arms the one-shot address refresh.
        if (!automaticAddressRefresh) {
            addressRefreshAttempted = false
        }
        if (!automaticAddressRefresh && !automaticCodecFallback) {
            decoderFallbackAttempted = false
        }
        // A newer source request has superseded this one.
        if (generation != null && generation != sourceGeneration) {
            return
        }
        // null means the default quality.
        val targetQuality = quality ?: defaultQn
        requestedQualityQn = targetQuality
        val codecPreference = codecPreferenceOverride ?: _uiState.value.codecPreference
        // For a season the episode's own ids are used while it is still in pgcEpisodes, otherwise
        // the stored currentPgc ids.
        val descriptor = if (currentSeasonId > 0) {
            val episode = pgcEpisodes.firstOrNull { it.epId == currentPgcEpId }
            awaitSourceInfo {
                videoRepository.getPgcPlayback(
                    currentPgcEpId,
                    targetQuality,
                    episode?.bvid ?: currentPgcBvid,
                    if (episode != null) episode.aid else currentPgcAid,
                    if (episode != null) episode.cid else currentPgcCid,
                )
            }
        } else {
            awaitSourceInfo {
                // A zero or negative aid is sent as null, leaving the bvid to identify the video.
                videoRepository.getPlayback(PlaybackRequest(
                    ref = ContentRef.Ugc(currentBvid, currentAid.takeIf { it > 0L }),
                    cid = currentCid,
                    quality = targetQuality,
                    codecPreference = codecPreference,
                ))
            }
        }
        if (generation != null && generation != sourceGeneration) {
            return
        }
        // Captured once, so the checkpoint lookup and the later saves use the same account even if
        // it changes during the fetch.
        val capturedAccountKey = sessionRepository.checkpointAccountKey()
        // The checkpoint is looked up only on the first preparation of an item and only when
        // resume is enabled.
        val resumePositionMs = if (resumedFromCheckpoint || !_uiState.value.resumePlayback) {
            0L
        } else {
            val checkpoint: PlaybackCheckpoint? = awaitSourceInfo {
                loadPlaybackCheckpoint(capturedAccountKey, descriptor)
            }
            // For a 600 000 ms video a saved 598 000 ms lies past the 595 000 ms limit and starts
            // at 0; positions below MIN_RESUME_POSITION_MS also start at 0.
            val durationMs = descriptor.durationMs
            // Only resume from a saved position that is neither near the start nor near the end.
            checkpoint?.takeIf { saved ->
                !saved.completed && saved.positionMs in MIN_RESUME_POSITION_MS..(durationMs - 5_000L)
            }?.positionMs ?: 0L
        }
        if (generation != null && generation != sourceGeneration) {
            return
        }
        // A recovery candidate is kept only while the old source is still current and Ready; its
        // position and play flag are read again now, after the fetch, so they match the moment of
        // the switch.
        qualitySourceRecovery = qualityRecoveryCandidate
            ?.takeIf {
                currentDescriptor === it.descriptor && controller.state.value is PlaybackState.Ready
            }
            ?.copy(
                positionMs = controller.currentPosition().coerceAtLeast(0L),
                playWhenReady = (controller.state.value as PlaybackState.Ready).playing,
            )
        val recovery = qualitySourceRecovery
        // Recovery values win over the caller's; otherwise playWhenReady also needs
        // lastKnownPlaying, so a Pause during the fetch keeps the new source paused.
        applyPlaybackDescriptor(
            descriptor = descriptor,
            quality = targetQuality,
            codecPreference = codecPreference,
            positionMs = recovery?.positionMs ?: resumeMs,
            playWhenReady = recovery?.playWhenReady ?: (playWhenReady && lastKnownPlaying),
            accountKey = capturedAccountKey,
            checkpointPositionMs = resumePositionMs,
            generation = generation,
        )
    }

    /**
     * Hands the descriptor to the session, then records it as the current source, updates the
     * quality labels and options, and restarts speed, checkpoint loop, danmaku, subtitles and the
     * preparation deadline.
     */
    private fun applyPlaybackDescriptor(
        descriptor: PlaybackDescriptor,
        quality: Int,
        codecPreference: String,
        positionMs: Long,
        playWhenReady: Boolean,
        accountKey: String,
        checkpointPositionMs: Long = 0L,
        generation: Long? = null,
    ) {
        if (generation != null && generation != sourceGeneration) return
        // Quality 0 means automatic: the descriptor's selected quality is passed to the session
        // instead, or 0 when it has none.
        val effectiveQuality = if (quality == 0) descriptor.selectedQuality ?: 0 else quality
        controller.setAudioTrackPreference(audioTrackPreference)
        controller.setAudioLevelingMode(audioLevelingMode)
        awaitingNewMedia = false
        // A fresh session, or one whose state is Idle, is prepared and then seeked; a running one
        // switches source in place with position and play flag together.
        if (_uiState.value.playbackState is PlaybackState.Idle || !controller.isInitialized()) {
            controller.prepare(descriptor, effectiveQuality, codecPreference)
            if (positionMs > 0) controller.seekTo(positionMs)
        } else {
            controller.switchSource(descriptor, positionMs, effectiveQuality, codecPreference, playWhenReady)
        }
        if (generation != null && generation != sourceGeneration) return
        currentDescriptor = descriptor
        sourceHasBeenReady = false
        timedOutSourcePositionMs = null
        currentSourceCodecPreference = codecPreference
        currentSourceAudioPreference = audioTrackPreference
        // Stores the requested quality, possibly 0, while the label below shows what the session
        // actually picked.
        requestedQualityQn = quality
        currentContentKey = descriptor.contentKey
        checkpointAccountKey = accountKey
        currentDurationMs = descriptor.durationMs
        val selection = controller.lastVideoTrackSelection
        // 优先展示编码适配器最终选中的视频轨档位，没有选中轨时才回退到请求的档位。
        val actualQuality = selection.track?.id
        // e.g. the session picks track 64 and the descriptor lists 64: its description is shown;
        // 64 not listed: a generic label with the number; no track: the requested quality's
        // description, else the previous label.
        val actualQualityLabel = actualQuality?.let { qn ->
            descriptor.qualities.firstOrNull { it.qn == qn }?.description ?: "档位 $qn"
        } ?: descriptor.qualities.firstOrNull { it.qn == quality }?.description ?: _uiState.value.quality
        _uiState.value = _uiState.value.copy(
            quality = actualQualityLabel,
            qualitySwitchRequest = null,
            error = null,
            qualityFallbackReason = selection.fallbackReason,
            actualVideoTrackId = actualQuality,
            actualVideoTrackSummary = selectedVideoTrackSummary(selection.track),
            qualityOptions = if (descriptor.qualities.any { quality -> quality.qn == 0 }) descriptor.qualities else listOf(
                QualityOption(0, "自动", emptyList())
            ) + descriptor.qualities,
        )
        // Applies the speed shown in the UI to the new source.
        controller.setPlaybackSpeed(_uiState.value.speed)
        // Runs after prepare or switch, so a found checkpoint overrides positionMs.
        if (checkpointPositionMs > 0) controller.seekTo(checkpointPositionMs)
        // Marks that the checkpoint was consulted for this item; later rebuilds skip it.
        resumedFromCheckpoint = true
        if (playWhenReady) controller.play() else controller.pause()
        startControlsAutoHide()
        startCheckpointLoop()
        // Danmaku follows play/pause: only start here when playback should begin immediately.
        if (playWhenReady && _uiState.value.danmakuEnabled && currentCid > 0) startDanmaku() else stopDanmaku()
        if (_uiState.value.subtitleMode != SubtitleMode.OFF && currentCid > 0) {
            // AUTO loads with index -1 to let the selector choose; the load is tied to this
            // generation.
            launchSubtitleLoad(
                if (_uiState.value.subtitleMode == SubtitleMode.AUTO) -1 else _uiState.value.selectedSubtitleIndex,
                generation ?: sourceGeneration,
            )
        }
        // A deadline is armed only while the session is still preparing; Ready or Error needs
        // none.
        if (controller.state.value !is PlaybackState.Ready && controller.state.value !is PlaybackState.Error) {
            startSourcePreparationDeadline(generation ?: sourceGeneration)
        }
    }

    /**
     * Arms the source preparation deadline for this generation; rebuffering marks a wait after the
     * source was already Ready.
     */
    internal fun startSourcePreparationDeadline(generation: Long, rebuffering: Boolean = false) {
        // Only one deadline runs at a time; starting a new one cancels the old.
        sourcePreparationDeadline?.cancel()
        waitingForRebuffer = rebuffering
        sourcePreparationDeadline = viewModelScope.launch {
            awaitSourcePreparationDeadline(generation, rebuffering)
        }
    }

    /**
     * Rebuilds the source saved before a failed quality or audio change, at its saved position and
     * play state, and reports the outcome in error; does nothing when there is no saved record.
     */
    internal fun restorePreviousQualitySource() {
        val recovery = qualitySourceRecovery ?: return
        // beginSourceChange clears qualitySourceRecovery, which is why the record was read into
        // recovery first.
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        recoveringQualitySource = true
        recoveringSourceLabel = recovery.sourceLabel
        // The audio preference goes back as well, so an undone audio change also resets the
        // session and the panel.
        audioTrackPreference = recovery.audioPreference
        controller.setAudioTrackPreference(audioTrackPreference)
        _uiState.update {
            it.copy(audioTrackPreference = audioTrackPreference)
        }
        _uiState.update {
            it.copy(
                playbackState = PlaybackState.Resolving(recovery.descriptor.contentKey),
                error = "新${recoveringSourceLabel}播放失败，正在恢复原${recoveringSourceLabel}",
            )
        }
        sourceJob = viewModelScope.launch {
            try {
                // checkpointPositionMs keeps its default 0, so no checkpoint seek overrides the
                // saved position.
                applyPlaybackDescriptor(
                    descriptor = recovery.descriptor,
                    quality = recovery.quality,
                    codecPreference = recovery.codecPreference,
                    positionMs = recovery.positionMs,
                    playWhenReady = recovery.playWhenReady,
                    accountKey = recovery.accountKey,
                    generation = generation,
                )
                if (generation != sourceGeneration) return@launch
                // applyPlaybackDescriptor is synchronous, so the state is read right away: Error
                // ends the recovery, otherwise recoveringQualitySource stays true until the state
                // is Ready.
                val recovered = controller.state.value
                if (recovered is PlaybackState.Error) {
                    recoveringQualitySource = false
                    _uiState.update {
                        it.copy(error = "原${recoveringSourceLabel}恢复失败，请手动重试或选择其他${recoveringSourceLabel}")
                    }
                } else {
                    recoveringQualitySource = recovered !is PlaybackState.Ready
                    val fallback = "新${recoveringSourceLabel}播放失败，已恢复原${recoveringSourceLabel}"
                    _uiState.update {
                        it.copy(
                            error = if (recoveringQualitySource) {
                                "新${recoveringSourceLabel}播放失败，正在恢复原${recoveringSourceLabel}"
                            } else {
                                fallback
                            },
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (generation != sourceGeneration) return@launch
                recoveringQualitySource = false
                val failure = PlaybackState.Error("QualityRecoveryFailed", true)
                _uiState.update {
                    it.copy(
                        playbackState = failure,
                        error = "原" + recoveringSourceLabel + "恢复失败，请手动重试或选择其他" + recoveringSourceLabel,
                    )
                }
            }
        }
    }

    /**
     * Fetches a fresh address once for the current source and rebuilds it at the current position,
     * keeping play intent and subtitles.
     */
    internal fun refreshExpiredPlaybackAddress() {
        // Does nothing after the one attempt, or when no source is applied.
        if (addressRefreshAttempted || currentDescriptor == null || currentContentKey.isBlank()) return
        addressRefreshAttempted = true
        // Position and play intent are read before the change begins.
        val recoveryPosition = controller.currentPosition().coerceAtLeast(0L)
        val recoveryShouldPlay = lastKnownPlaying
        val selectedQuality = requestedQualityQn ?: defaultQn
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        _uiState.value = _uiState.value.copy(
            playbackState = PlaybackState.Resolving(currentContentKey),
            error = "播放地址失效，正在重新获取地址",
        )
        sourceJob = viewModelScope.launch {
            try {
                // automaticAddressRefresh keeps addressRefreshAttempted true, so a second expiry
                // on this source goes to the error path.
                preparePlayback(
                    quality = selectedQuality,
                    resumeMs = recoveryPosition,
                    generation = generation,
                    playWhenReady = recoveryShouldPlay,
                    automaticAddressRefresh = true,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // A newer source change has taken over; leave its state alone.
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("SourceRefreshFailed", false),
                    error = "播放地址刷新失败，请手动重试",
                )
            }
        }
    }

    /**
     * Asks the session for another codec for the failed track and rebuilds the source with it, at
     * most once per source.
     */
    internal fun fallbackFromUnsupportedDecoder() {
        if (decoderFallbackAttempted) return
        val descriptor = currentDescriptor ?: return
        // Without an alternative nothing happens and the one-shot flag stays unset.
        val fallback = controller.alternativeCodecPreference(
            descriptor = descriptor,
            failedTrackId = _uiState.value.actualVideoTrackId,
            currentPreference = currentSourceCodecPreference,
        ) ?: return
        decoderFallbackAttempted = true
        val startMs = controller.currentPosition().coerceAtLeast(0L)
        val shouldResume = lastKnownPlaying
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        _uiState.value = _uiState.value.copy(
            playbackState = PlaybackState.Resolving(currentContentKey),
            error = "当前编码器无法解码，正在尝试 $fallback",
        )
        sourceJob = viewModelScope.launch {
            try {
                preparePlayback(
                    quality = _uiState.value.actualVideoTrackId ?: requestedQualityQn ?: defaultQn,
                    resumeMs = startMs,
                    generation = generation,
                    playWhenReady = shouldResume,
                    codecPreferenceOverride = fallback,
                    automaticCodecFallback = true,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // A newer source change has taken over; leave its state alone.
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("DecoderFallbackFailed", false),
                    error = "兼容编码切换失败，请降低清晰度或返回重试",
                )
            }
        }
    }

    /**
     * Chooses what follows the end of playback from the play mode and the queue position.
     */
    internal fun handleEnded() {
        val currentState = _uiState.value
        // e.g. queueIndex 2 with queueSize 3 gives false, queueIndex 1 gives true.
        val hasNext = currentState.queueIndex < currentState.queueSize - 1
        when (currentState.playMode) {
            PlayMode.LOOP_SINGLE -> replay()
            // A one-item list replays; at the end of a longer list it wraps to item 0.
            PlayMode.LOOP_LIST -> {
                if (hasNext) {
                    playQueueItem(currentState.queueIndex + 1)
                } else if (currentState.queueSize == 1) {
                    replay()
                } else {
                    playQueueItem(0)
                }
            }
            // Advances while items remain; at the end it can at most arm the end action, leaving
            // the player stopped.
            PlayMode.SEQUENCE -> {
                if (hasNext) {
                    playQueueItem(currentState.queueIndex + 1)
                    return
                }
                if (
                    shouldRunPlaybackEndAction(
                        currentState.playMode,
                        currentState.queueIndex,
                        currentState.queueSize,
                    )
                ) {
                    // The end action is armed only when shouldRunPlaybackEndAction allows it for
                    // this mode and position.
                    _uiState.update { it.copy(playbackEndActionReady = true) }
                }
            }
        }
    }

    /**
     * Restarts the current source at 0 and plays without a new fetch; subtitles, cached timelines
     * and the checkpoint loop are kept.
     */
    private fun replay() {
        clearPendingSeek()
        lastKnownPlaying = true
        // Cleared before the descriptor check, so the end action is disarmed even without a
        // source.
        _uiState.update { it.copy(playbackEndActionReady = false) }
        val descriptor = currentDescriptor ?: return
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        sourceJob = viewModelScope.launch {
            try {
                // Restart the current source from the beginning.
                applyPlaybackDescriptor(
                    descriptor,
                    requestedQualityQn ?: defaultQn,
                    currentSourceCodecPreference,
                    0L,
                    true,
                    checkpointAccountKey,
                    generation = generation,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // A newer source change has taken over; leave its state alone.
                if (generation != sourceGeneration) return@launch
                _uiState.update {
                    it.copy(
                        playbackState = PlaybackState.Error("ReplayFailed", true),
                        error = "重新播放失败，请手动重试",
                    )
                }
            }
        }
    }

    /**
     * Works only from an Error state and takes the narrowest path: reload the collection item,
     * reissue the stored collection request, reload the season, rebuild the source at its last
     * position, or reload by bvid or aid.
     */
    private fun retryPlayback() {
        if (_uiState.value.playbackState !is PlaybackState.Error) return
        if (_uiState.value.collectionMode) {
            val state = _uiState.value
            val collection = state.collection
            if (collection != null) {
                // An index outside the collection does nothing, and the function still returns.
                collection.items
                    .getOrNull(state.currentCollectionIndex)
                    ?.let {
                        loadVideo(
                            it.video.bvid,
                            it.cid,
                            explicitCollection = true,
                            collectionIndex = state.currentCollectionIndex
                        )
                    }
                return
            }
            collectionRequest?.let {
                loadVideo(
                    it.first,
                    it.second,
                    explicitCollection = true,
                    resumeCollectionLoad = pendingCollectionLoad
                )
                return
            }
            return
        }
        // A season whose episode was never resolved reloads the whole season.
        if (currentSeasonId > 0L && currentPgcEpId <= 0L) {
            loadPgc(currentSeasonId, null)
            return
        }
        // A season, or a video with both bvid and aid known, rebuilds through preparePlayback and
        // keeps subtitles.
        if (
            currentSeasonId > 0L ||
                (currentBvid.isNotBlank() && currentAid > 0L)
        ) {
            // A position saved when preparation timed out wins over the session's current
            // position.
            val resumePosition =
                timedOutSourcePositionMs ?:
                    controller.currentPosition().coerceAtLeast(0L)
            val quality = requestedQualityQn ?: defaultQn
            val generation = beginSourceChange(true)
            val state = _uiState.value
            // Without a descriptor key the Resolving label falls back to the episode id or the
            // bvid.
            val contentKey =
                currentContentKey.ifBlank {
                    if (currentSeasonId > 0L) currentPgcEpId.toString()
                    else currentBvid
                }
            _uiState.value =
                state.copy(
                    playbackState =
                        PlaybackState.Resolving(contentKey),
                    error = "正在重新获取播放地址"
                )
            sourceJob = viewModelScope.launch {
                try {
                    preparePlayback(
                        quality = quality,
                        resumeMs = resumePosition,
                        generation = generation,
                        playWhenReady = lastKnownPlaying
                    )
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    // A newer source change owns the UI state now.
                    if (generation != sourceGeneration) return@launch
                    _uiState.value =
                        _uiState.value.copy(
                            playbackState = PlaybackState.Error(
                                kind = "RetryFailed",
                                recoverable = true
                            ),
                            error = "重试播放失败，请检查网络后重试，或返回选择其他视频"
                        )
                }
            }
            return
        }
        // Remaining cases reload from scratch by bvid, keeping a positive cid, or by aid alone.
        if (currentBvid.isNotBlank()) {
            loadVideo(
                bvid = currentBvid,
                cid =
                    currentCid.takeIf {
                        it > 0L
                    }
            )
        } else if (currentAid > 0L) {
            loadVideo(
                bvid = "",
                aid = currentAid
            )
        }
    }

    /**
     * The queue is the collection in collection mode and the page list otherwise.
     */
    private fun playQueueItem(index: Int) {
        if (_uiState.value.collectionMode) {
            playCollectionItem(index)
        } else {
            playPage(index)
        }
    }

    /**
     * Only while a collection is loading. beginSourceChange cancels the load job and makes any
     * late result stale; the progress stays visible with loading set to false.
     */
    private fun cancelCollectionLoad() {
        val state = _uiState.value
        val progress = state.collectionLoadProgress
        if (progress == null || !state.collectionMode || !progress.loading) return
        beginSourceChange()
        _uiState.update {
            it.copy(
                collectionLoadProgress =
                    progress.copy(loading = false),
                playbackState =
                    PlaybackState.Error(
                        "CollectionInterrupted",
                        recoverable = true
                    ),
                error = "已取消合集加载，可重试继续加载"
            )
        }
    }

    /**
     * Picking the current item only closes the picker; another item resets speed, unless it is
     * remembered, and loads with its index so the collection is kept.
     */
    private fun playCollectionItem(index: Int) {
        val state = _uiState.value
        if (!state.collectionMode) return
        val collection = state.collection ?: return
        val item = collection.items.getOrNull(index) ?: return
        _uiState.update {
            it.copy(
                controlsVisible = true,
                collectionPickerVisible = false
            )
        }
        if (index == state.currentCollectionIndex) {
            restoreModalOrigin()
            return
        }
        restorePlaybackSpeedForNewContent()
        loadVideo(
            item.video.bvid,
            item.cid,
            explicitCollection = true,
            collectionIndex = index
        )
    }

    /**
     * The index is clamped, e.g. 7 with 5 pages plays index 4; the current page with the same cid
     * is ignored.
     */
    private fun playPage(index: Int) {
        val pages = _uiState.value.pages
        if (pages.isEmpty()) return
        val targetIndex = index.coerceIn(0, pages.size - 1)
        val target = pages.getOrNull(targetIndex) ?: return
        if (
            targetIndex == _uiState.value.currentPageIndex &&
                target.cid == currentCid
        ) return

        clearPendingSeek()
        val generation = beginSourceChange()
        sourceJob = viewModelScope.launch {
            try {
                // Saves while currentContentKey still names the outgoing page.
                saveCheckpoint()
                // A newer source change owns the UI state now.
                if (generation != sourceGeneration) return@launch
                currentDescriptor = null
                currentContentKey = ""
                currentDurationMs = 0L
                if (currentSeasonId > 0L) {
                    val episodes = pgcEpisodes
                    // For a season, pages and pgcEpisodes share indexes, so the episode is taken
                    // at targetIndex.
                    val episode = episodes.getOrNull(targetIndex) ?: return@launch
                    currentPgcEpId = episode.epId
                    currentPgcBvid = episode.bvid
                    currentPgcAid = episode.aid
                    currentPgcCid = episode.cid
                    currentCid = episode.cid
                } else {
                    currentCid = target.cid
                }
                resumedFromCheckpoint = false
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Resolving(
                        if (currentSeasonId > 0L) currentPgcEpId.toString()
                        else currentBvid
                    ),
                    currentCid = currentCid,
                    currentPageIndex = targetIndex,
                    error = null,
                    subtitleTracks = emptyList(),
                    selectedSubtitleIndex = -1
                )
                // quality null means defaultQn, and resumedFromCheckpoint was reset so a saved
                // position may apply.
                preparePlayback(
                    quality = null,
                    resumeMs = 0L,
                    generation = generation
                )
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error(
                        "EpisodeLoadFailed",
                        recoverable = true
                    ),
                    error = "切换分集失败：${throwable.message ?: "请稍后重试"}"
                )
            }
        }
    }

    /**
     * Captures a recovery record of the ready source, starts a generation that keeps subtitles,
     * shows the pending request label and leaves the rest to completeQualityChange.
     */
    internal fun changeQuality(qn: Int, label: String, sourceLabel: String = "画质") {
        // Prefers the session's Ready flag and falls back to lastKnownPlaying in any other state.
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
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        preparingQualitySourceLabel = sourceLabel
        _uiState.update {
            it.copy(
                qualitySwitchRequest = label,
                qualitySwitchError = null,
            )
        }
        sourceJob = viewModelScope.launch {
            completeQualityChange(generation, qn, sourceLabel, wasPlaying, previousDescriptor, recovery)
        }
    }

    /**
     * Starts a new source generation and cancels everything tied to the old one. With false, for a
     * new item, it also stops checkpoint saving, pauses, clears clocks, subtitle caches,
     * currentCid and danmaku; with true, for a rebuild of the same item, it keeps those and the
     * quality, audio and subtitle details. Returns the new generation for the caller's job to
     * keep.
     */
    private fun beginSourceChange(preserveSubtitleSelection: Boolean = false): Long {
        sourceGeneration += 1
        sourcePreparationDeadline?.cancel()
        sourcePreparationDeadline = null
        waitingForRebuffer = false
        preparingQualitySourceLabel = null
        // Recovery data is dropped here, so callers that need it must read it first.
        qualitySourceRecovery = null
        recoveringQualitySource = false
        sourceJob?.cancel()
        interactionJob?.cancel()
        favoriteJob?.cancel()
        favoriteJob = null
        // Cleared together with cancelling favoriteJob, so a cancelled write does not leave its
        // key behind.
        favoriteOperationsInFlight.clear()
        if (!preserveSubtitleSelection) {
            checkpointJob?.cancel()
        }
        subtitleJob?.cancel()
        subtitleJob = null
        // Makes any in-flight subtitle result stale.
        subtitleGeneration += 1
        if (!preserveSubtitleSelection) {
            sourceHasBeenReady = false
            timedOutSourcePositionMs = null
            awaitingNewMedia = true
            // A new item pauses the old media at once.
            controller.pause()
        }
        if (!preserveSubtitleSelection) {
            subtitleTimeline = null
            // Timelines belong to the old item's cid, so they are dropped with it.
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
        // interactionStatusLoaded goes false to mark that.
        _uiState.value = current.copy(
            isBuffering = false,
            qualitySwitchRequest = null,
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
            interactionStatusLoaded = false,
            isLiked = false,
            isCoined = false,
            isFavorite = false,
            favoriteFolders = emptyList(),
            favoriteFoldersLoading = false,
            favoriteFolderError = null,
            favoriteFolderPickerVisible = false,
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
        // The value the caller's job must keep and compare.
        return sourceGeneration
    }

    /**
     * Applies at once and persists in the background only when the speed is remembered.
     */
    private fun changeSpeed(speed: Float) {
        controller.setPlaybackSpeed(speed)
        _uiState.value = _uiState.value.copy(speed = speed)
        if (rememberPlaybackSpeed) {
            viewModelScope.launch {
                userPreferencesRepository.updatePlaybackSpeed(speed)
            }
        }
    }

    /**
     * New content starts at the configured speed unless the last speed is remembered.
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
        // e.g. 1.25 moves to 1.5, 2 finds nothing above 2.01 and wraps to 1, and 1.1 moves to
        // 1.25; the 0.01 margin keeps float error from picking the current step again.
        val speed = _uiState.value.speed
        // Next step above the current speed, wrapping around to the first one.
        changeSpeed(speeds.firstOrNull { it > speed + 0.01f } ?: speeds.first())
    }

    private fun cyclePlayMode() {
        // Cycles single loop, list loop, sequence, then back.
        val mode = when (_uiState.value.playMode) {
            PlayMode.LOOP_SINGLE -> PlayMode.LOOP_LIST
            PlayMode.LOOP_LIST -> PlayMode.SEQUENCE
            PlayMode.SEQUENCE -> PlayMode.LOOP_SINGLE
        }
        _uiState.value = _uiState.value.copy(playMode = mode)
        playModeSessionOverride = true
    }

    /**
     * Locking hides the controls and the settings panel and stops auto-hide; unlocking shows the
     * controls and restarts it.
     */
    private fun toggleLock() {
        val locked = _uiState.value.locked
        _uiState.value = _uiState.value.copy(locked = !locked)
        if (!locked) {
            controlsHideJob?.cancel()
            _uiState.value = _uiState.value.copy(controlsVisible = false, settingsPanelVisible = false)
            return
        }
        _uiState.value = _uiState.value.copy(controlsVisible = true)
        startControlsAutoHide()
    }

    /**
     * Pause also queues a checkpoint; Ended replays from the start; other states ignore the tap.
     */
    private fun togglePlayPause() {
        when (val playbackState = _uiState.value.playbackState) {
            is PlaybackState.Ready -> {
                if (playbackState.playing) {
                    controller.pause()
                    enqueueCheckpointSave()
                    return
                }
                controller.play()
            }
            is PlaybackState.Ended -> replay()
            else -> Unit
        }
    }

    /**
     * Showing the controls starts the hide timer; hiding them cancels it.
     */
    private fun toggleControls() {
        val controlsVisible = _uiState.value.controlsVisible
        _uiState.value = _uiState.value.copy(controlsVisible = !controlsVisible)
        if (!controlsVisible) {
            startControlsAutoHide()
            return
        }
        controlsHideJob?.cancel()
    }

    /**
     * Ignored while the favorite picker is open. Opening remembers whether the controls were
     * visible and forces them on; closing restores that and restarts auto-hide only if they come
     * back visible, e.g. hidden controls are shown while the panel is open and hidden again when
     * it closes.
     */
    private fun toggleSettingsPanel() {
        if (_uiState.value.favoriteFolderPickerVisible) return
        val wasVisible = _uiState.value.settingsPanelVisible
        val nextVisible = !wasVisible
        if (!wasVisible) {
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

    /**
     * Called after a modal closes; does nothing while any of the three modals is still open,
     * otherwise reopens settings if the modal came from there and clears the flag.
     */
    internal fun restoreModalOrigin() {
        val current = _uiState.value
        if (current.coinConfirmationVisible || current.favoriteFolderPickerVisible || current.collectionPickerVisible) return
        _uiState.value = current.copy(
            settingsPanelVisible = current.modalReturnToSettings,
            modalReturnToSettings = false
        )
        if (_uiState.value.settingsPanelVisible) controlsHideJob?.cancel() else startControlsAutoHide()
    }

    /**
     * Always cancels the old timer, then schedules a hide after controlsHideSeconds unless locked
     * or a panel or modal is open; e.g. 5 seconds gives a 5 000 ms delay.
     */
    internal fun startControlsAutoHide() {
        controlsHideJob?.cancel()
        if (
            _uiState.value.locked ||
            _uiState.value.favoriteFolderPickerVisible ||
            _uiState.value.settingsPanelVisible ||
            _uiState.value.coinConfirmationVisible ||
            _uiState.value.collectionPickerVisible
        ) return
        controlsHideJob = viewModelScope.launch {
            delay(_uiState.value.controlsHideSeconds * 1_000L)
            _uiState.value = _uiState.value.copy(controlsVisible = false)
        }
    }

    /**
     * Recorded as an override; turning it on restarts loading from an empty scheduler.
     */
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

    /**
     * Restarts from empty, then every 100 ms while playing fetches the segment for the current
     * position once and advances the scheduler; paused or non-Ready states only wait.
     */
    internal fun startDanmaku() {
        danmakuJob?.cancel()
        loadedSegments.clear()
        danmakuScheduler.clear()
        danmakuJob = viewModelScope.launch {
            while (true) {
                delay(100)
                val playbackState = _uiState.value.playbackState
                if (playbackState is PlaybackState.Ready && playbackState.playing) {
                    val currentPos = controller.currentPosition()
                    // With the six-minute size noted here, 400 000 ms gives 1 + 1 = segment 2.
                    val segmentIndex = (currentPos / SEGMENT_SIZE_MS).toInt() + 1 // 6 minutes per segment, 1-based

                    if (!loadedSegments.contains(segmentIndex)) {
                        // Recorded before the fetch, so it counts as loaded for the rest of this
                        // run.
                        loadedSegments.add(segmentIndex)
                        val danmakus = danmakuRepository.getSegment(currentCid, segmentIndex)
                        danmakuScheduler.addDanmaku(danmakus)
                    }

                    danmakuScheduler.update(currentPos)
                }
            }
        }
    }

    /**
     * The overlay is reset to the last clock position rather than to zero.
     */
    internal fun stopDanmaku() {
        danmakuJob?.cancel()
        danmakuScheduler.clear()
        _danmakuOverlayState.value = PlayerDanmakuOverlayState(positionMs = _playbackClock.value.positionMs)
    }

    /**
     * Filters active danmaku in order by smart-filter weight, blocked words and the per-mode
     * switches, then turns colored ones white when color is off, and in low-power mode keeps only
     * the last MAX_LOW_POWER_ACTIVE.
     */
    internal fun visibleDanmaku(items: List<ActiveDanmaku>): List<ActiveDanmaku> {
        return items
            .asSequence()
            .filter { item ->
                val minimumWeight = danmakuSmartFilterLevel.minimumWeight
                val weight = item.weight
                // Items pass when no level is set or they carry no weight; e.g. a minimum of 5
                // drops weight 3 and keeps weight 7 or null.
                minimumWeight == null || weight == null || weight >= minimumWeight
            }
            .filterNot { item -> DanmakuKeywordRules.isBlocked(item.text, danmakuExactBlockedWords, danmakuContainsBlockedWords) }
            .filter { item ->
                when (item.mode) {
                    DanmakuMode.SCROLL_LEFT,
                    DanmakuMode.SCROLL_RIGHT -> danmakuScrollEnabled
                    DanmakuMode.TOP -> danmakuTopEnabled
                    DanmakuMode.BOTTOM -> danmakuBottomEnabled
                }
            }
            .map { item ->
                if (danmakuColorEnabled || item.color == Color.WHITE) item else item.copy(color = Color.WHITE)
            }
            .toList()
            .let { items -> if (_uiState.value.danmakuLowPowerMode) items.takeLast(DanmakuRenderPolicy.MAX_LOW_POWER_ACTIVE) else items }
    }

    /**
     * Turning off remembers the active mode so turning on restores it.
     */
    private fun toggleSubtitle() {
        if (_uiState.value.subtitleMode == SubtitleMode.OFF) {
            setSubtitleMode(lastEnabledSubtitleMode)
        } else {
            lastEnabledSubtitleMode = _uiState.value.subtitleMode
            setSubtitleMode(SubtitleMode.OFF)
        }
    }

    /**
     * OFF cancels loading and blanks the text. ON or AUTO chooses the track index (-1 for AUTO or
     * when the stored index is outside the track list), shows loading and starts a load when a cid
     * and bvid exist.
     */
    internal fun setSubtitleMode(mode: SubtitleMode, recordSetting: Boolean = true) {
        if (recordSetting) currentSettingsOverrides += "sub_mode"
        val current = _uiState.value
        if (mode != SubtitleMode.OFF) lastEnabledSubtitleMode = mode
        if (mode == SubtitleMode.OFF) {
            // Makes any in-flight subtitle result stale.
            subtitleGeneration += 1
            subtitleJob?.cancel()
            subtitleJob = null
            _uiState.value = current.copy(
                subtitleLoading = false,
                subtitleMode = mode,
                subtitleEnabled = false,
                subtitleLoadError = null
            )
            _subtitleText.value = ""
            return
        }
        val selectedIndex = when {
            mode == SubtitleMode.AUTO -> {
                -1
            }
            current.selectedSubtitleIndex in current.subtitleTracks.indices -> current.selectedSubtitleIndex
            else -> -1
        }
        // AUTO drops the chosen track id; other modes keep it.
        val selectedId = when (mode) {
            SubtitleMode.AUTO -> null
            else -> current.selectedSubtitleTrackId
        }
        _uiState.value = current.copy(
            subtitleMode = mode,
            selectedSubtitleIndex = selectedIndex,
            selectedSubtitleTrackId = selectedId,
            subtitleLoading = true,
            subtitleLoadError = null
        )
        _subtitleText.value = ""
        // Without an active video the state stays loading; applyPlaybackDescriptor starts the load
        // once a source is applied.
        if (currentCid > 0L && activeBvid().isNotBlank()) launchSubtitleLoad(selectedIndex)
    }

    /**
     * A negative index means automatic choice; the track id is null when the index is outside the
     * list.
     */
    private fun selectSubtitle(index: Int) {
        _uiState.value = _uiState.value.copy(
            selectedSubtitleIndex = index,
            selectedSubtitleTrackId = _uiState.value.subtitleTracks.getOrNull(index)?.id
        )
        setSubtitleMode(if (index < 0) SubtitleMode.AUTO else SubtitleMode.ON, recordSetting = false)
    }

    /**
     * A cache hit applies at once; otherwise the current timeline is cleared and runSubtitleLoad
     * is launched with the generation, bvid, cid and track list captured now.
     */
    internal fun launchSubtitleLoad(selectedIndex: Int, expectedSourceGeneration: Long = sourceGeneration) {
        subtitleJob?.cancel()
        subtitleJob = null
        // The pre-incremented value identifies this request; any later launch or cancel makes it
        // stale.
        val generation = ++subtitleGeneration

        if (applyCachedSubtitle(selectedIndex)) return

        subtitleTimeline = null
        _uiState.update {
            it.copy(
                actualSubtitleTrackId = null,
                subtitleLoading = true,
                subtitleLoadError = null
            )
        }
        _subtitleText.value = ""

        val bvid = activeBvid()
        val cid = currentCid
        // Captured before launch, so the job works on the list that was showing.
        val previousTracks = _uiState.value.subtitleTracks
        subtitleJob = viewModelScope.launch {
            runSubtitleLoad(
                requestGeneration = generation,
                expectedSourceGeneration = expectedSourceGeneration,
                availableTracks = previousTracks,
                bvid = bvid,
                cid = cid,
                selectedIndex = selectedIndex,
            )
        }
    }

    /**
     * Returns true only when the selector picks a track and its parsed timeline is cached for this
     * bvid and cid; the state is then filled as if a load had finished.
     */
    private fun applyCachedSubtitle(selectedIndex: Int): Boolean {
        val state = _uiState.value
        if (state.subtitleMode == SubtitleMode.OFF || state.subtitleTracks.isEmpty()) return false
        val bvid = activeBvid(); val cid = currentCid
        if (bvid.isBlank() || cid <= 0L) return false
        val trackIndex = SubtitleTrackSelector.select(state.subtitleTracks, state.subtitleMode, selectedIndex,
            state.selectedSubtitleTrackId, state.subtitleLanguage, aiSubtitleAuto, state.subtitleSecondaryLanguage) ?: return false
        val track = state.subtitleTracks.getOrNull(trackIndex) ?: return false
        val parsed = cachedSubtitleTimelines.get(SubtitleTimelineCacheKey(bvid, cid, track)) ?: return false
        subtitleTimeline = parsed
        _uiState.value = state.copy(
            subtitleEnabled = true,
            selectedSubtitleIndex = if (state.subtitleMode == SubtitleMode.AUTO) -1 else trackIndex,
            selectedSubtitleTrackId = if (state.subtitleMode == SubtitleMode.ON) track.id else null,
            actualSubtitleTrackId = track.id,
            subtitleLoading = false,
            subtitleLoadError = null
        )
        _subtitleText.value = subtitleAt(controller.currentPosition())
        return true
    }

    /**
     * Seasons use the episode's bvid.
     */
    internal fun activeBvid(): String =
        if (currentSeasonId > 0L) currentPgcBvid else currentBvid

    internal suspend fun loadSubtitleTracks(bvid: String, cid: Long): SubtitleTrackLookup =
        subtitleRepository.getTracks(bvid, cid)

    internal suspend fun loadSubtitleCues(track: SubtitleTrack): List<SubtitleCue> =
        subtitleRepository.getCues(track)

    /**
     * Uses the preview offset when set; a null timeline position or a missing timeline gives empty
     * text.
     */
    internal fun subtitleAt(positionMs: Long): String {
        val offsetMs = subtitlePreviewOffsetMs ?: _uiState.value.subtitleTimeOffsetMs
        return subtitleTimelinePositionMs(positionMs, offsetMs)
            ?.let { subtitleTimeline?.textAt(it) }
            .orEmpty()
    }

    /**
     * Clamped to ±5000 ms; null ends the preview and returns to the saved offset. The text is
     * refreshed now rather than on the next poll.
     */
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
        // e.g. 1 250 becomes 1 200, -1 250 becomes -1 200 because integer division rounds toward
        // zero, and 7 000 becomes 5 000.
        _uiState.value = _uiState.value.copy(subtitleTimeOffsetMs = normalized)
        _subtitleText.value =
            if (_uiState.value.subtitleEnabled) {
                subtitleAt(controller.currentPosition())
            } else {
                ""
            }
    }

    /**
     * Clamped to 70–180 percent, e.g. 200 becomes 180.
     */
    private fun setSubtitleFontSize(fontSizePercent: Int) { currentSettingsOverrides += "sub_size"; _uiState.value = _uiState.value.copy(subtitleFontSize = fontSizePercent.coerceIn(70, 180)) }
    /**
     * Clamped to 0.2–1.0.
     */
    private fun setSubtitleBackgroundAlpha(alpha: Float) { currentSettingsOverrides += "sub_background"; _uiState.value = _uiState.value.copy(subtitleBackgroundAlpha = alpha.coerceIn(0.2f, 1f)) }
    private fun setSubtitleOutlineEnabled(enabled: Boolean) { currentSettingsOverrides += "sub_outline"; _uiState.value = _uiState.value.copy(subtitleOutlineEnabled = enabled) }
    /**
     * Lane count clamped to 4–14, e.g. 20 becomes 14.
     */
    private fun setDanmakuLaneCount(laneCount: Int) { currentSettingsOverrides += "dm_density"; _uiState.value = _uiState.value.copy(danmakuLaneCount = laneCount.coerceIn(4, 14)) }

    /**
     * Starts a preview-only scrub from the current position and applies the first step at once;
     * needs Ready with a known duration and a direction of -1 or 1.
     */
    private fun beginRemoteScrub(direction: Int) {
        val ready = _uiState.value.playbackState as? PlaybackState.Ready ?: return
        if (ready.durationMs <= 0L || direction !in listOf(-1, 1)) return

        remoteScrubDurationMs = ready.durationMs
        remoteScrubTargetMs = controller.currentPosition()
            .coerceIn(0L, ready.durationMs)
        _uiState.value = _uiState.value.copy(controlsVisible = true)
        controlsHideJob?.cancel()
        stepRemoteScrub(direction)
    }

    private fun stepRemoteScrub(direction: Int) {
        val target = remoteScrubTargetMs ?: return
        if (direction !in listOf(-1, 1)) return

        // e.g. target 30 000, direction -1 and remoteSeekSeconds 10 give 20 000; from 5 000 the
        // result clamps to 0.
        val next = (
            target +
                direction *
                _uiState.value.remoteSeekSeconds *
                1_000L
            ).coerceIn(0L, remoteScrubDurationMs)
        remoteScrubTargetMs = next
        _playbackClock.value = _playbackClock.value.copy(
            positionMs = next,
            seekPreview = true,
            durationMs = remoteScrubDurationMs
        )
    }

    /**
     * Commit seeks to the preview target; cancel snaps the clock back to the real position. Either
     * way scrub and stepped-seek state are cleared.
     */
    private fun finishRemoteScrub(commit: Boolean) {
        val target = remoteScrubTargetMs ?: return
        remoteScrubTargetMs = null
        remoteScrubDurationMs = 0L
        pendingSeekTargetMs = null
        pendingSeekDirection = 0
        if (commit) {
            controller.seekTo(target)
        }
        _playbackClock.value = _playbackClock.value.copy(
            positionMs = if (!commit) controller.currentPosition() else target,
            seekPreview = false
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

    /**
     * Steps in the same direction build on the last target, so quick presses add up even when
     * currentPosition still reports the old place; e.g. at 10 000 ms two +10 s steps go to 20 000
     * then 30 000. A change of direction starts from the current position.
     */
    private fun seekByStep(
        direction: Int,
        durationMs: Long,
        stepSeconds: Int = _uiState.value.remoteSeekSeconds
    ) {
        val current = controller.currentPosition()
            .coerceIn(0L, durationMs)
        val observedPending = pendingSeekTargetMs
            ?.takeIf { pendingSeekDirection == direction }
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

    /**
     * Ends any scrub preview and stepped-seek chain.
     */
    internal fun clearPendingSeek() {
        remoteScrubTargetMs = null
        remoteScrubDurationMs = 0L
        _playbackClock.value = _playbackClock.value.copy(seekPreview = false)
        pendingSeekTargetMs = null
        pendingSeekDirection = 0
    }

    /**
     * Refused for seasons, when logged out, or before the interaction status loads; sends the
     * opposite of the shown state.
     */
    private fun toggleLike() {
        if (currentSeasonId > 0L) {
            _uiState.value = _uiState.value.copy(error = "影视内容暂不支持点赞")
            return
        }
        if (!ensureLoggedIn("点赞") || !ensureInteractionStatusLoaded()) return
        val bvid = currentBvid.takeIf { it.isNotBlank() } ?: return
        // One like request at a time per account and video.
        val operationKey = "$observedInteractionAccountKey:$bvid"
        // add returns false when the key is already present, so a second tap is ignored.
        if (!likeOperationsInFlight.add(operationKey)) return
        val nextLiked = !_uiState.value.isLiked
        // Captured to decide later whether the result still applies.
        val operationGeneration = sourceGeneration
        val operationAccountKey = observedInteractionAccountKey
        viewModelScope.launch {
            try {
                accountRepository.setLiked(
                    bvid = bvid,
                    liked = nextLiked,
                )
                // Results only apply while the same source, video and account are still current.
                if (
                    operationGeneration == sourceGeneration &&
                    bvid == currentBvid &&
                    operationAccountKey == observedInteractionAccountKey
                ) {
                    _uiState.value = _uiState.value.copy(isLiked = nextLiked)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (exception: Exception) {
                if (
                    operationGeneration == sourceGeneration &&
                    bvid == currentBvid &&
                    operationAccountKey == observedInteractionAccountKey
                ) {
                    _uiState.value = _uiState.value.copy(error = "点赞失败：${exception.message ?: "请检查登录状态"}")
                }
            } finally {
                // Runs on success, failure and cancellation alike.
                likeOperationsInFlight.remove(operationKey)
            }
        }
    }

    /**
     * Only opens the confirmation; confirmCoin sends the request.
     */
    private fun toggleCoin() {
        if (currentSeasonId > 0L) {
            _uiState.value = _uiState.value.copy(error = "影视内容暂不支持投币")
            return
        }
        if (!ensureLoggedIn("投币") || !ensureInteractionStatusLoaded()) return
        if (_uiState.value.isCoined) {
            _uiState.value = _uiState.value.copy(error = "投币后无法退回")
            return
        }
        val bvid = currentBvid.takeIf { it.isNotBlank() } ?: return
        val attemptKey = "$observedInteractionAccountKey:$bvid"
        // Uncertain and confirmed attempts give a message; a running request ignores the tap.
        when {
            attemptKey in uncertainCoinAttempts -> {
                _uiState.value = _uiState.value.copy(error = "投币结果尚未确认，请稍后重新进入视频核对")
            }
            attemptKey in confirmedCoinAttempts -> {
                _uiState.value = _uiState.value.copy(error = "本次会话已确认投币成功")
            }
            attemptKey in coinOperationsInFlight || _uiState.value.coinActionInProgress -> Unit
            else -> {
                // Open the coin confirmation, remembering whether it was opened from the settings panel.
                _uiState.value = _uiState.value.copy(
                    controlsVisible = true,
                    settingsPanelVisible = false,
                    modalReturnToSettings = _uiState.value.settingsPanelVisible,
                    selectedCoinNumber = _uiState.value.defaultCoinNumber.coerceIn(1, 2),
                    coinConfirmationVisible = true,
                    error = null,
                )
                controlsHideJob?.cancel()
            }
        }
    }

    private fun dismissCoinConfirmation() {
        if (_uiState.value.coinActionInProgress) return
        _uiState.value = _uiState.value.copy(
            coinConfirmationVisible = false,
        )
        restoreModalOrigin()
    }

    // Checks whether a coin can be given, records the attempt, sends the request in the
    // background and, if the request fails, re-reads the interaction state to settle the UI.
    private fun confirmCoin() {
        val state = _uiState.value
        if (!state.coinConfirmationVisible || state.coinActionInProgress) return
        if (currentSeasonId > 0L || !ensureLoggedIn("投币") || !ensureInteractionStatusLoaded()) {
            _uiState.value = _uiState.value.copy(coinConfirmationVisible = false)
            return
        }
        // With no bvid the function returns without sending.
        val bvid = currentBvid.ifBlank { return }
        val aid = currentAid.takeIf { it > 0L } ?: return
        val sourceGeneration = sourceGeneration
        val accountKey = observedInteractionAccountKey
        val attemptKey = "$accountKey:$bvid"
        if (_uiState.value.isCoined || attemptKey in uncertainCoinAttempts || attemptKey in confirmedCoinAttempts) {
            _uiState.value = _uiState.value.copy(
                coinConfirmationVisible = false,
                error = when {
                    attemptKey in uncertainCoinAttempts -> "投币结果仍未确认，暂不重复提交"
                    attemptKey in confirmedCoinAttempts -> "本次会话已确认投币成功"
                    else -> "投币后无法退回"
                }
            )
            return
        }
        // A request for the same key already running drops this one.
        if (!coinOperationsInFlight.add(attemptKey)) return

        val selectedCoin = state.selectedCoinNumber.coerceIn(1, 2)
        val beforeCoinCount = state.coinCount
        // The attempt stays uncertain until the request or a later state check settles it.
        uncertainCoinAttempts += attemptKey
        _uiState.value = _uiState.value.copy(
            coinActionInProgress = true,
            error = null
        )
        viewModelScope.launch {
            val belongsToCurrentSource = {
                sourceGeneration == this@PlayerViewModel.sourceGeneration &&
                    currentBvid == bvid &&
                    accountKey == observedInteractionAccountKey
            }
            // Also requires the same aid, because the re-read state below belongs to that aid.
            val belongsToCurrentState = {
                sourceGeneration == this@PlayerViewModel.sourceGeneration &&
                    currentBvid == bvid &&
                    currentAid == aid &&
                    accountKey == observedInteractionAccountKey
            }
            try {
                try {
                    accountRepository.addCoin(bvid, selectedCoin)
                    uncertainCoinAttempts -= attemptKey
                    confirmedCoinAttempts += attemptKey
                    // The count is capped at 2, e.g. 1 already given plus 2 selected shows 2.
                    if (belongsToCurrentSource()) _uiState.value = _uiState.value.copy(
                        isCoined = true,
                        coinCount = (beforeCoinCount + selectedCoin).coerceAtMost(2),
                        coinConfirmationVisible = false,
                        coinActionInProgress = false,
                        error = null
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Re-reads only for the same account; a failed read leaves afterCoinCount
                    // null.
                    val updated = if (accountKey == observedInteractionAccountKey) {
                        try {
                            accountRepository.getVideoInteractionState(aid)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (lookupError: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                    val afterCoinCount = updated?.coinCount?.coerceAtLeast(0)
                    if (afterCoinCount != null && accountKey == observedInteractionAccountKey) {
                        // An increase of at least the selected number confirms the attempt, no
                        // change clears it as not sent, and any other change or null keeps it
                        // uncertain; e.g. before 0 and selected 2: after 2 confirms, after 0
                        // clears, after 1 stays uncertain.
                        if (afterCoinCount - beforeCoinCount >= selectedCoin || afterCoinCount == beforeCoinCount) {
                            uncertainCoinAttempts -= attemptKey
                            if (afterCoinCount - beforeCoinCount >= selectedCoin) confirmedCoinAttempts += attemptKey
                        }
                    }
                    if (belongsToCurrentState()) {
                        when {
                            afterCoinCount != null && afterCoinCount - beforeCoinCount >= selectedCoin -> {
                                _uiState.value = _uiState.value.copy(
                                    isCoined = afterCoinCount > 0,
                                    coinCount = afterCoinCount,
                                    coinConfirmationVisible = false,
                                    coinActionInProgress = false,
                                    error = null
                                )
                            }
                            afterCoinCount != null && afterCoinCount != beforeCoinCount -> {
                                _uiState.value = _uiState.value.copy(
                                    isCoined = afterCoinCount > 0,
                                    coinCount = afterCoinCount,
                                    coinConfirmationVisible = false,
                                    coinActionInProgress = false,
                                    error = "投币数量与请求不一致，已停止重复提交，请重新进入视频核对"
                                )
                            }
                            afterCoinCount != null && afterCoinCount == beforeCoinCount -> {
                                _uiState.value = _uiState.value.copy(
                                    isCoined = afterCoinCount > 0,
                                    coinCount = afterCoinCount,
                                    coinConfirmationVisible = false,
                                    coinActionInProgress = false,
                                    error = "核对确认本次未投币；如仍需操作，请手动重新确认"
                                )
                            }
                            else -> {
                                _uiState.value = _uiState.value.copy(
                                    coinConfirmationVisible = false,
                                    coinActionInProgress = false,
                                    error = "投币结果无法确认，已禁止重复提交；请重新进入视频核对"
                                )
                            }
                        }
                    }
                }
            } finally {
                // The key is freed in every case, while the uncertain and confirmed sets keep
                // their own record.
                coinOperationsInFlight -= attemptKey
                if (belongsToCurrentSource() && _uiState.value.coinActionInProgress) {
                    _uiState.value = _uiState.value.copy(coinActionInProgress = false)
                }
                // Reopens settings if the confirmation came from there.
                if (belongsToCurrentSource()) restoreModalOrigin()
            }
        }
    }

    /**
     * Opens the folder picker, in removal mode when the video is already a favorite.
     */
    private fun toggleFavorite() {
        if (currentSeasonId > 0L) {
            _uiState.value = _uiState.value.copy(error = "影视内容暂不支持收藏")
            return
        }
        if (!ensureLoggedIn("收藏") || !ensureInteractionStatusLoaded()) return
        if (currentAid <= 0L) {
            _uiState.value = _uiState.value.copy(error = "无法获取稿件编号，暂时不能收藏")
            return
        }
        if (_uiState.value.favoriteActionInProgress || _uiState.value.favoriteFoldersLoading) return
        loadFavoriteFolders(_uiState.value.isFavorite)
    }

    /**
     * Reads like, coin and favorite state for aid and applies it only while generation, bvid, aid,
     * non-season and account still match; failure marks the status as not loaded, which keeps
     * interaction actions refused.
     */
    internal fun loadInteractionStatus(bvid: String, aid: Long, generation: Long) {
        interactionJob?.cancel()
        val expectedAccountKey = observedInteractionAccountKey
        interactionJob = viewModelScope.launch {
            try {
            val status = accountRepository.getVideoInteractionState(aid)
            if (
                isActive &&
                generation == sourceGeneration &&
                currentBvid == bvid &&
                currentAid == aid &&
                currentSeasonId == 0L &&
                expectedAccountKey == observedInteractionAccountKey
            ) {
                // A negative coin count is stored as 0.
                _uiState.value = _uiState.value.copy(
                    isLiked = status.liked,
                    isCoined = status.coinCount > 0,
                    coinCount = status.coinCount.coerceAtLeast(0),
                    isFavorite = status.favorite,
                    interactionStatusLoaded = true,
                )
            }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (
                    isActive &&
                    generation == sourceGeneration &&
                    currentBvid == bvid &&
                    currentAid == aid &&
                    expectedAccountKey == observedInteractionAccountKey
                ) {
                    _uiState.value = _uiState.value.copy(
                        interactionStatusLoaded = false,
                        error = "互动状态读取失败，请重进视频后再操作",
                    )
                }
            }
        }
    }

    /**
     * Opens the picker in loading state and launches loadFavoriteFoldersTask; refused while
     * loading or a write runs. Reopening from the picker keeps its original modalReturnToSettings.
     */
    private fun loadFavoriteFolders(
        removalMode: Boolean = _uiState.value.favoriteFolderRemovalMode,
    ) {
        if (!ensureLoggedIn("收藏") || !ensureInteractionStatusLoaded()) return
        val targetAid = currentAid
        if (targetAid <= 0L ||
            _uiState.value.favoriteFoldersLoading ||
            _uiState.value.favoriteActionInProgress
        ) {
            return
        }
        val generation = sourceGeneration
        val accountKey = observedInteractionAccountKey
        _uiState.value = _uiState.value.copy(
            favoriteFoldersLoading = true,
            modalReturnToSettings = if (_uiState.value.favoriteFolderPickerVisible) {
                _uiState.value.modalReturnToSettings
            } else {
                _uiState.value.settingsPanelVisible
            },
            settingsPanelVisible = false,
            favoriteFolderPickerVisible = true,
            favoriteFolderRemovalMode = removalMode,
            favoriteFolders = emptyList(),
            favoriteFolderError = null,
            controlsVisible = true,
        )
        controlsHideJob?.cancel()
        favoriteJob?.cancel()
        favoriteJob = viewModelScope.launch {
            loadFavoriteFoldersTask(generation, targetAid, accountKey)
        }
    }

    /**
     * A folder known to contain the video is removed from, otherwise it is added to; an unknown
     * relation asks for a reload instead.
     */
    private fun updateFavoriteFolder(folderId: Long) {
        if (!ensureLoggedIn("收藏")) return
        val targetAid = currentAid
        if (targetAid <= 0L) return
        val folder = _uiState.value.favoriteFolders.firstOrNull { it.id == folderId } ?: return
        if (_uiState.value.favoriteFoldersLoading || _uiState.value.favoriteActionInProgress) return
        val knownStatus = folder.containsVideo
        if (knownStatus == null) {
            _uiState.value = _uiState.value.copy(favoriteFolderError = "此收藏夹关系尚未核实，请重新读取")
            return
        }
        val shouldRemove = knownStatus
        val generation = sourceGeneration
        val accountKey = observedInteractionAccountKey
        // Only one favorite operation per account and video may run at a time.
        val operationKey = "$accountKey:$targetAid"
        // A second tap for the same account and video returns here while the first write runs; the
        // key is removed when the operation ends, so cancellation or failure also frees it.
        if (!favoriteOperationsInFlight.add(operationKey)) return
        _uiState.value = _uiState.value.copy(
            favoriteActionInProgress = true,
            favoriteFolderError = null,
        )
        favoriteJob = viewModelScope.launch {
            updateFavoriteFolderOperation(generation, targetAid, accountKey, shouldRemove, folder, operationKey)
        }
    }

    /**
     * Blocked while a write runs; otherwise cancels loading and closes the picker.
     */
    private fun dismissFavoriteFolderPicker() {
        if (_uiState.value.favoriteActionInProgress) return
        favoriteJob?.cancel()
        favoriteJob = null
        _uiState.value = _uiState.value.copy(
            favoriteFoldersLoading = false,
            favoriteFolderPickerVisible = false,
            favoriteFolderRemovalMode = false,
        )
        restoreModalOrigin()
    }

    /**
     * Reads the session synchronously; on false sets an error naming the action.
     */
    private fun ensureLoggedIn(action: String): Boolean {
        if (sessionRepository.session.value.isLoggedIn) return true
        _uiState.value = _uiState.value.copy(error = "请先登录后再$action")
        return false
    }

    private fun ensureInteractionStatusLoaded(): Boolean {
        if (_uiState.value.interactionStatusLoaded) return true
        _uiState.value = _uiState.value.copy(
            error = "互动状态尚未确认，请稍后重新进入视频",
        )
        return false
    }

    // Saves a checkpoint every five seconds until the job is cancelled.
    internal fun startCheckpointLoop() {
        // The first save comes after 5 s; save failures are caught in persistCheckpoint, so one
        // failed save does not end the loop.
        checkpointJob?.cancel()
        checkpointJob = viewModelScope.launch {
            while (true) {
                delay(5000L)
                saveCheckpoint()
            }
        }
    }

    /**
     * Does nothing when no snapshot can be taken; the generation is read now so a warning is not
     * shown for a source that has since changed.
     */
    internal suspend fun saveCheckpoint(completed: Boolean = false) {
        val checkpoint = checkpointSnapshot(completed) ?: return
        persistCheckpoint(checkpoint, sourceGeneration)
    }

    /**
     * Success clears and failure sets the warning, both only for the same generation; cancellation
     * propagates.
     */
    internal suspend fun persistCheckpoint(checkpoint: PlaybackCheckpoint, generation: Long) {
        try {
            checkpointRepository.save(checkpoint)
            if (generation == sourceGeneration) {
                _uiState.update { state -> state.copy(checkpointWarning = null) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (generation == sourceGeneration) {
                _uiState.update { state -> state.copy(checkpointWarning = "观看位置保存失败，播放可继续") }
            }
        }
    }

    private fun enqueueCheckpointSave() {
        // Nothing is queued when no snapshot can be taken.
        checkpointSnapshot()?.let(checkpointWriter::enqueue)
    }

    /**
     * Null without a content key, or outside Ready and Buffering, with Ended allowed only for a
     * completed save. Duration prefers the descriptor's, then the state's, then 0. A completed
     * snapshot stores position 0.
     */
    internal fun checkpointSnapshot(completed: Boolean = false): PlaybackCheckpoint? {
        if (currentContentKey.isBlank()) return null
        val state = _uiState.value.playbackState
        val hasPlayableState = state is PlaybackState.Ready || state is PlaybackState.Buffering ||
            (completed && state is PlaybackState.Ended)
        if (!hasPlayableState) return null
        val duration = currentDurationMs.takeIf { it > 0 }
            ?: (state as? PlaybackState.Ready)?.durationMs
            ?: (state as? PlaybackState.Ended)?.durationMs
            ?: 0L
        return PlaybackCheckpoint(
            contentKey = currentContentKey,
            positionMs = if (completed) 0L else controller.currentPosition(),
            durationMs = duration,
            updatedAtEpochMs = System.currentTimeMillis(),
            completed = completed,
            source = "local",
            sessionId = currentContentKey,
            accountKey = checkpointAccountKey,
            seasonId = currentSeasonId.takeIf { it > 0 },
        )
    }

    /**
     * Returns false for an unknown row or option; otherwise delegates to the saver with a matcher
     * for the new choice and a write through another savePlaybackDefault overload.
     */
    internal fun savePlaybackDefault(rowId: String, optionId: String): Boolean {
        val definition = playbackDefaultDefinitions.firstOrNull { it.id == rowId } ?: return false
        if (definition.options.none { it.second == optionId }) return false
        return playbackDefaultsSaver.save(
            id = rowId,
            matches = { state -> definition.selectedId(state) == optionId },
            write = { savePlaybackDefault(definition, optionId) }
        )
    }

    internal fun savePlaybackBlockedWords(exact: Boolean, words: List<String>): Boolean {
        // Normalized first, so the comparison and the write use the same list.
        val normalized = DanmakuKeywordRules.normalize(words)
        val state = if (exact) "default_exact_words" else "default_contains_words"
        return playbackDefaultsSaver.save(
            id = state,
            matches = { defaults ->
                (if (exact) defaults.danmakuExactBlockedWords else defaults.danmakuContainsBlockedWords) == normalized
            },
            write = {
                if (exact) {
                    userPreferencesRepository.updateDanmakuExactBlockedWords(normalized)
                } else {
                    userPreferencesRepository.updateDanmakuContainsBlockedWords(normalized)
                }
            }
        )
    }

    /**
     * Clears session overrides and the preview offset; when defaults are loaded it also reapplies
     * the audio track and styles with no overrides, and sets the subtitle mode with a zero offset.
     */
    private fun restoreCurrentVideoDefaults() {
        subtitlePreviewOffsetMs = null
        currentSettingsOverrides.clear()
        val defaults = _uiState.value.playbackDefaults ?: return
        audioTrackPreference = defaults.audioTrackPreference
        controller.setAudioTrackPreference(defaults.audioTrackPreference)

        _uiState.update { state ->
            applyPlaybackStyleDefaults(
                state = state,
                preferences = defaults,
                overrides = emptySet()
            ).copy(
                subtitleEnabled = defaults.subtitleMode != SubtitleMode.OFF,
                subtitleMode = defaults.subtitleMode,
                subtitleTimeOffsetMs = 0
            )
        }
    }

    /**
     * Stops the loops that poll the session before the session is released.
     */
    override fun onCleared() {
        super.onCleared()
        controlsHideJob?.cancel()
        checkpointJob?.cancel()
        danmakuJob?.cancel()
        playbackClockJob?.cancel()
        controller.release()
    }

    /**
     * Everything needed to rebuild a source after a failed switch, including the account key for
     * its checkpoints and the label used in recovery messages.
     */
    internal data class QualitySourceRecovery(
        val descriptor: PlaybackDescriptor,
        val accountKey: String,
        val quality: Int,
        val codecPreference: String,
        val positionMs: Long,
        val playWhenReady: Boolean,
        val audioPreference: AudioTrackPreference,
        val sourceLabel: String,
    )
}
