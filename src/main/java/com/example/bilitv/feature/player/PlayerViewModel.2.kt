package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.PlaybackCheckpointWriter
import com.example.bilitv.core.content.SubtitleRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.danmaku.DanmakuScheduler
import com.example.bilitv.core.danmaku.DanmakuSource
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.player.PlaybackSessionFactory
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class PlayerViewModel @Inject constructor(
    private val videoRepository: VideoRepository,
    private val accountRepository: AccountRepository,
    private val sessionRepository: SessionRepository,
    private val checkpointRepository: PlaybackCheckpointRepository,
    private val checkpointWriter: PlaybackCheckpointWriter,
    private val playbackSessionFactory: PlaybackSessionFactory,
    private val subtitleRepository: SubtitleRepository,
    private val danmakuRepository: DanmakuSource,
    private val userPreferencesRepository: UserPreferencesStore,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()
    private val playbackDefaultsSaver = PlaybackDefaultsSaveCoordinator(_uiState, viewModelScope)
    /**
     * Conflated, so any number of retry requests collapse into at most one pending signal.
     */
    private val playbackDefaultsRetry = Channel<Unit>(Channel.CONFLATED)
    private val currentSettingsOverrides = mutableSetOf<String>()
    private val _playbackClock = MutableStateFlow(PlayerPlaybackClock())
    val playbackClock: StateFlow<PlayerPlaybackClock> = _playbackClock.asStateFlow()
    private val _danmakuOverlayState = MutableStateFlow(PlayerDanmakuOverlayState())
    val danmakuOverlayState: StateFlow<PlayerDanmakuOverlayState> = _danmakuOverlayState.asStateFlow()
    private val _subtitleText = MutableStateFlow("")
    val subtitleText: StateFlow<String> = _subtitleText.asStateFlow()

    val controller = playbackSessionFactory.create()
    private val danmakuScheduler = DanmakuScheduler()

    private var currentBvid: String = ""
    private var currentPgcBvid: String = ""
    private var pgcEpisodes: List<PgcEpisode> = emptyList()
    private var currentContentKey: String = ""
    private var checkpointAccountKey: String = "guest"
    private var defaultQn: Int = 80
    private var audioTrackPreference: AudioTrackPreference = AudioTrackPreference.AUTO
    private var audioLevelingMode: AudioLevelingMode = AudioLevelingMode.OFF
    private var configuredPlaybackSpeed: Float = 1f
    private var rememberPlaybackSpeed: Boolean = true
    private var defaultPlayMode: PlayMode = PlayMode.SEQUENCE
    private var currentSourceCodecPreference: String = "AVC"
    private var currentSourceAudioPreference: AudioTrackPreference = AudioTrackPreference.AUTO
    private var currentDurationMs: Long = 0L
    private var recoveringSourceLabel: String = "画质"
    private var lastKnownPlaying: Boolean = true
    private var remoteScrubTargetMs: Long? = null
    private val cachedSubtitleTimelines = SubtitleTimelineCache()
    private var lastEnabledSubtitleMode: SubtitleMode = SubtitleMode.ON
    private var aiSubtitleAuto = true
    private var danmakuScrollEnabled = true
    private var danmakuTopEnabled = true
    private var danmakuBottomEnabled = true
    private var danmakuColorEnabled = true
    private var danmakuSmartFilterLevel: DanmakuSmartFilterLevel = DanmakuSmartFilterLevel.OFF
    private var danmakuExactBlockedWords: List<String> = emptyList()
    private var danmakuContainsBlockedWords: List<String> = emptyList()
    private val loadedSegments = mutableSetOf<Int>()
    private val likeOperationsInFlight = mutableSetOf<String>()
    private val coinOperationsInFlight = mutableSetOf<String>()
    private val uncertainCoinAttempts = mutableSetOf<String>()
    private val confirmedCoinAttempts = mutableSetOf<String>()
    private val favoriteOperationsInFlight = mutableSetOf<String>()
    /**
     * Seeded from the current session so the first collected emission for the same account does
     * not count as an account change.
     */
    private var observedInteractionAccountKey: String? = interactionAccountKey(
        isLoggedIn = sessionRepository.session.value.isLoggedIn,
        userId = sessionRepository.session.value.userId,
    )

    private var playbackClockJob: Job? = null

    init {
        viewModelScope.launch {
            sessionRepository.session.collect { session ->
                val enteredAccountKey = interactionAccountKey(session.isLoggedIn, session.userId)
                val previousAccountKey = observedInteractionAccountKey
                observedInteractionAccountKey = enteredAccountKey
                // Reloads only when a logged-in account appears and differs from the last one
                // seen. Logging out yields a null key, which triggers nothing. The previous
                // account's uncertain coin attempts are dropped first so they cannot leak into the
                // new account.
                if (enteredAccountKey != null && previousAccountKey != enteredAccountKey) {
                    clearUncertainCoinAttemptsForAccount(previousAccountKey)
                    loadCurrentInteractionData()
                }
                // Starts as "guest", so the first session emission counts as a change and any
                // content already loaded is reloaded under the real user id.
                val checkpointAccountChanged = checkpointAccountKey != session.userId.toString()
                checkpointAccountKey = session.userId.toString()
                if (checkpointAccountChanged) {
                    // Cleared before recovery so the reload is not labelled as a quality-source
                    // recovery.
                    recoveringSourceLabel = ""
                    val contentType = _uiState.value.contentType
                    val contentId = _uiState.value.contentId
                    if (contentType != ContentType.NONE && contentId.isNotEmpty()) {
                        recoverSourceError()
                    }
                }
            }
        }
        viewModelScope.launch {
            controller.state.collect { state ->
                if (state !is PlaybackState.Ready) {
                    _subtitleText.value = ""
                    recoveringSourceLabel = ""
                    // An error also drops a pending remote scrub target, so the clock stops
                    // reporting a seek that will never finish.
                    if (state is PlaybackState.Error) {
                        remoteScrubTargetMs = null
                    }
                }
                _uiState.value = _uiState.value.copy(playbackState = state)
                _playbackClock.value = state.clockFallback(
                    durationMs = currentDurationMs,
                    pendingSeekTarget = remoteScrubTargetMs,
                )
                // Audio leveling gain is only computed against a ready player. In every other
                // state the spatial gains are reset by calling without arguments.
                if (state is PlaybackState.Ready) {
                    updateAudioLevelingGain()
                } else {
                    controller.setSpatialTrackVolumeGains()
                }
                if (state is PlaybackState.Ready) {
                    // Every Ready emission writes a checkpoint. A pending scrub target is passed
                    // along with the live position.
                    checkpointWriter.saveCheckpoint(
                        playbackReadyCheckpointSnapshot(
                            state = state,
                            currentContentKey = currentContentKey,
                            targetPositionMs = remoteScrubTargetMs,
                        ),
                        controller.currentPosition(),
                    )
                }
            }
        }
        viewModelScope.launch {
            controller.audioTrackSelection.collect { selection ->
                _uiState.value = _uiState.value.copy(audioTrackSelection = selection)
                updateAudioLevelingGain()
            }
        }
        viewModelScope.launch {
            controller.videoInputFormat.collect { format ->
                _uiState.value = _uiState.value.copy(videoInputFormat = format)
            }
        }
        viewModelScope.launch {
            controller.diagnostics.collect { diagnostics ->
                _uiState.value = _uiState.value.copy(playbackDiagnostics = diagnostics)
            }
        }
        // Polls the player every 250 ms to publish the clock, the danmaku position and the subtitle line.
        playbackClockJob = viewModelScope.launch {
            while (true) {
                delay(250)
                val state = _uiState.value.playbackState
                if (state is PlaybackState.Ready) {
                    val position = controller.currentPosition()
                    _playbackClock.value = PlayerPlaybackClock(
                        positionMs = remoteScrubTargetMs ?: position,
                        seeking = remoteScrubTargetMs != null,
                        durationMs = controller.currentDurationMs() ?: state.durationMs,
                        playing = controller.isPlaying() ?: state.playing,
                        available = true,
                    )
                    // Danmaku follows the real player position, not the scrub target, so comments
                    // stay in sync with what is on screen.
                    _danmakuOverlayState.value = _danmakuOverlayState.value.copy(positionMs = position)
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
            danmakuScheduler.activeDanmaku.collect { activeDanmaku ->
                _danmakuOverlayState.value = _danmakuOverlayState.value.copy(
                    activeDanmaku = activeDanmaku,
                )
            }
        }
        viewModelScope.launch {
            userPreferencesRepository.preferences
                .retryWhen { _, attempt ->
                    delay(minOf(1_000L shl attempt.toInt().coerceAtMost(4), 30_000L))
                    true
                }
                .collect { prefs ->
                defaultQn = prefs.defaultQn
                audioTrackPreference = prefs.audioTrackPreference
                audioLevelingMode = prefs.audioLevelingMode
                rememberPlaybackSpeed = prefs.rememberPlaybackSpeed
                defaultPlayMode = prefs.defaultPlayMode
                danmakuScheduler.setBlockOutsideImmersive(prefs.danmakuBlockOutsideImmersive)
                danmakuScheduler.setSmartFilterLevel(prefs.danmakuSmartFilterLevel)
                danmakuScheduler.setBlockedWords(prefs.danmakuExactBlockedWords, prefs.danmakuContainsBlockedWords)
                applyDanmakuRenderPrefs(prefs)
                // Clamped to 0.5–4×. A stored 6.0 becomes 4.0, and 0.25 becomes 0.5.
                val effectiveSpeed = (if (prefs.rememberPlaybackSpeed) prefs.lastPlaybackSpeed else prefs.defaultPlaybackSpeed)
                    .coerceIn(0.5f, 4f)
                // The 1e-4 tolerance keeps float rounding from counting as a speed change and
                // re-applying the same speed.
                val speedChanged = abs(configuredPlaybackSpeed - effectiveSpeed) > 1e-4f
                configuredPlaybackSpeed = effectiveSpeed
                // Loop mode is re-applied on every preferences emission from the current play
                // mode, whatever else changed.
                controller.setLoopEnabled(_uiState.value.playMode == PlayMode.SINGLE_LOOP)
                // The new speed reaches the player only when it is Ready. Otherwise the speed is
                // just kept in configuredPlaybackSpeed.
                if (speedChanged && _uiState.value.playbackState is PlaybackState.Ready) {
                    controller.setPlaybackSpeed(effectiveSpeed)
                    _uiState.value = _uiState.value.copy(
                        playbackState = (_uiState.value.playbackState as PlaybackState.Ready)
                            .copy(playbackSpeed = effectiveSpeed),
                    )
                    // Rebuilt from the controller's state so the published clock reflects the
                    // speed change without waiting for the next 250 ms tick.
                    _playbackClock.value = controller.state.value.clockFallback(
                        durationMs = currentDurationMs,
                        pendingSeekTarget = remoteScrubTargetMs,
                    )
                }
            }
        }
    }

    private var settingsReturnControlsVisible = true

}
