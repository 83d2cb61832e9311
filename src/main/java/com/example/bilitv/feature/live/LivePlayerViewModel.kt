/*
 * Runs a live-room player screen: it turns LivePlayerAction values into changes to one StateFlow
 * of LivePlayerUiState, fetches a stream for the current room, prepares a PlaybackSession for it,
 * retries on failure and feeds scrolling danmaku. A load starts in loadAndPlay, which bumps
 * loadGeneration; each later async step compares its captured generation, and usually the room id,
 * with the current one and drops stale results. A fetched stream goes to preparePlayer, which
 * launches jobs that watch the session and a stall deadline. Failures pass through
 * restoreWorkingStream or recoverPreparation and end in scheduleRecovery, which retries after
 * growing delays up to a cap. Per-room overrides for quality, line, danmaku, area and aspect ratio
 * sit on top of preference values, and screenResumed with interruptedWhilePaused lets a load cut
 * off in the background restart on Resume.
 */
package com.example.bilitv.feature.live

import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.LiveDanmakuRepository
import com.example.bilitv.core.content.LiveRepository
import com.example.bilitv.core.danmaku.ActiveDanmaku
import com.example.bilitv.core.danmaku.DanmakuMode
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.DanmakuKeywordRules
import com.example.bilitv.core.model.DanmakuScreenArea
import com.example.bilitv.core.model.LivePlaybackInfo
import com.example.bilitv.core.model.LiveQualityOption
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.player.PlaybackSessionFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref
import javax.inject.Inject

/**
 * The repository, the preference store and many fields below are internal, so code outside the
 * class in this module can read and change them directly.
 */
class LivePlayerViewModel @Inject constructor(
    internal val liveRepository: LiveRepository,
    private val playbackSessionFactory: PlaybackSessionFactory,
    private val liveDanmakuRepository: LiveDanmakuRepository,
    internal val userPreferencesStore: UserPreferencesStore,
) : ViewModel() {

    /**
     * Every update is a copy of the current value, so any field not named in a copy call keeps its
     * previous content.
     */
    internal val _uiState = MutableStateFlow(LivePlayerUiState())
    val uiState: StateFlow<LivePlayerUiState> = _uiState.asStateFlow()

    /**
     * The one session this class owns at a time; releasePlayer releases it and sets it to null.
     * Callbacks compare against it with === to tell whether they belong to the live session.
     */
    internal var player: PlaybackSession? = null
    /**
     * The fetch coroutine from loadAndPlay; Retry is ignored while it is active and the screen
     * shows loading.
     */
    private var loadJob: Job? = null
    /**
     * The delayed retry launched by scheduleRecovery, which will not start a second one while this
     * one is active.
     */
    internal var recoveryJob: Job? = null
    private var videoFormatJob: Job? = null
    private var playbackStateJob: Job? = null
    /**
     * The stall-deadline job for the current session; it is cancelled by releasePlayer and
     * preparationFailed, and a new one is not armed while it is active.
     */
    internal var preparationJob: Job? = null
    private var danmakuJob: Job? = null
    /**
     * Zero means no room has been entered; Pause, Resume and startDanmaku do nothing room-related
     * unless it is positive.
     */
    internal var currentRoomId: Long = 0
    /**
     * Raised by loadAndPlay and invalidatePendingPlayback; any coroutine holding an older value
     * treats its result as stale and returns.
     */
    internal var loadGeneration: Long = 0
    internal var screenResumed = true
    /**
     * The user's wish to play, kept even while the screen is paused so Resume and scheduleRecovery
     * can honour it.
     */
    internal var shouldPlayWhenResumed = true
    /**
     * Raised once per scheduled retry; reset by Enter, Retry and by picking a quality or line.
     */
    private var recoveryAttempts = 0
    internal var roomQualityOverride: Int? = null
    private var roomLineOverride: String? = null
    /**
     * Tells apart the two meanings of a null roomLineOverride: with this flag true, null means the
     * user chose the automatic line; with it false, the preference's default line index is used.
     */
    private var roomLineOverrideSet = false
    internal var roomDanmakuOverride: Boolean? = null
    internal var roomDanmakuAreaOverride: Int? = null
    internal var roomAspectRatioOverride: VideoAspectRatio? = null
    internal var roomEntryAspectRatio: VideoAspectRatio? = null
    internal var currentStreamUrl: String? = null
    /**
     * The effective switch: the room override when set, otherwise globalDanmakuEnabled.
     */
    internal var danmakuEnabled = true
    internal var globalDanmakuEnabled = true
    internal var danmakuScrollEnabled = true
    internal var danmakuOpacity = 0.8f
    internal var danmakuScreenAreaPercent = 50
    internal var danmakuOutlineEnabled = true
    internal var danmakuExactBlockedWords = emptyList<String>()
    internal var danmakuContainsBlockedWords = emptyList<String>()
    internal var autoReconnectLive = true
    internal var liveDefaultQuality = 0
    internal var liveDefaultAspectRatio = VideoAspectRatio.AUTO
    internal var danmakuLaneCount = 8
    internal var danmakuLowPowerMode = false
    /**
     * Fallback id source for incoming messages whose own id is not positive.
     */
    private var nextDanmakuId = 1L
    /**
     * Set when a load was cut off or requested while paused; Resume then reloads instead of just
     * calling play.
     */
    private var interruptedWhilePaused = false
    internal var audioLevelingMode = AudioLevelingMode.OFF
    private var preferencesJob: Job? = null

    init {
        // Collects preference updates for the life of the ViewModel; onCleared cancels this job.
        preferencesJob = viewModelScope.launch {
            userPreferencesStore.preferences.collect(LivePlayerViewModelPrefsCollector(this@LivePlayerViewModel))
        }
    }

    /**
     * Room overrides win over stored preferences for danmaku on/off, screen area and aspect ratio;
     * everything else is overwritten. Example: with roomDanmakuOverride false and
     * preferences.danmakuEnabled true, globalDanmakuEnabled becomes true but danmakuEnabled stays
     * false.
     */
    private fun applyPreferences(preferences: UserPreferences) {
        globalDanmakuEnabled = preferences.danmakuEnabled
        danmakuEnabled = roomDanmakuOverride ?: globalDanmakuEnabled
        danmakuScrollEnabled = preferences.danmakuScrollEnabled
        danmakuOpacity = preferences.danmakuOpacity
        danmakuScreenAreaPercent = roomDanmakuAreaOverride ?: preferences.danmakuScreenAreaPercent
        danmakuOutlineEnabled = preferences.danmakuOutlineEnabled
        danmakuExactBlockedWords = preferences.danmakuExactBlockedWords
        danmakuContainsBlockedWords = preferences.danmakuContainsBlockedWords
        danmakuLowPowerMode = preferences.danmakuLowPowerMode
        danmakuLaneCount = laneCountFor(preferences)
        autoReconnectLive = preferences.autoReconnectLive
        liveDefaultQuality = preferences.liveDefaultQuality
        liveDefaultAspectRatio = preferences.liveAspectRatio
        audioLevelingMode = preferences.audioLevelingMode
        // Pushes the mode to an already running session; sessions created later get it in
        // preparePlayer.
        player?.setAudioLevelingMode(audioLevelingMode)
        _uiState.value = _uiState.value.copy(
            danmakuEnabled = danmakuEnabled,
            danmakuScreenAreaPercent = danmakuScreenAreaPercent,
            liveAspectRatio = roomAspectRatioOverride ?: liveDefaultAspectRatio,
            preferences = preferences,
        )
    }

    /**
     * Single entry point for UI input; every action is handled synchronously here and any long
     * work is launched in viewModelScope.
     */
    fun dispatch(action: LivePlayerAction) {
        when (action) {
            is LivePlayerAction.Enter -> {
                recoveryAttempts = 0
                // Only a different room id clears the per-room overrides and the stream menus, so
                // re-entering the same room keeps the user's quality, line, danmaku and ratio
                // choices.
                if (currentRoomId != action.roomId) {
                    stopDanmaku(LiveDanmakuConnectionState.DISCONNECTED)
                    roomQualityOverride = null
                    roomLineOverride = null
                    roomLineOverrideSet = false
                    roomDanmakuOverride = null
                    roomDanmakuAreaOverride = null
                    // Reads the area from the last preferences stored in ui state, since the field
                    // itself may hold a room override.
                    danmakuScreenAreaPercent = _uiState.value.preferences.danmakuScreenAreaPercent
                    danmakuEnabled = globalDanmakuEnabled
                    roomAspectRatioOverride = null
                    roomEntryAspectRatio = null
                    _uiState.value = _uiState.value.copy(
                        qualityMenuVisible = false,
                        danmakuEnabled = danmakuEnabled,
                        danmakuScreenAreaPercent = danmakuScreenAreaPercent,
                        lineMenuVisible = false,
                        liveAspectRatio = liveDefaultAspectRatio,
                        liveQualityFallbackMessage = null,
                        liveLineOptions = emptyList(),
                        currentLiveLineId = null,
                        selectedLiveLineId = null,
                        focusedLiveLineId = null,
                        liveLineFallbackMessage = null,
                        sourceVideoAspectRatio = null,
                        streamReady = false,
                    )
                }
                currentRoomId = action.roomId
                shouldPlayWhenResumed = true
                _uiState.value = _uiState.value.copy(roomTitle = action.title)
                // While resumed, loading and danmaku start at once; otherwise the old session is
                // dropped and the flag makes Resume load the new room.
                if (screenResumed) {
                    interruptedWhilePaused = false
                    loadAndPlay()
                    startDanmaku()
                } else {
                    invalidatePendingPlayback()
                    releasePlayer()
                    interruptedWhilePaused = true
                    _uiState.value = _uiState.value.copy(
                        loading = true,
                        playing = false,
                        error = null,
                    )
                }
            }
            is LivePlayerAction.Retry -> {
                // A second Retry during an active load is ignored so it does not restart the
                // fetch.
                if (_uiState.value.loading && loadJob?.isActive == true) return
                recoveryJob?.cancel()
                recoveryAttempts = 0
                shouldPlayWhenResumed = true
                if (screenResumed) {
                    interruptedWhilePaused = false
                    loadAndPlay()
                    startDanmaku()
                } else {
                    // While paused the retry is only recorded; Resume sees interruptedWhilePaused
                    // and calls loadAndPlay.
                    invalidatePendingPlayback()
                    interruptedWhilePaused = true
                    _uiState.value = _uiState.value.copy(
                        loading = true,
                        playing = false,
                        error = null,
                    )
                }
            }
            is LivePlayerAction.Pause -> {
                screenResumed = false
                // Only tears down work that is still loading or recovering; an already playing
                // session is just paused below and kept for Resume.
                if (currentRoomId > 0L && (
                    loadJob?.isActive == true ||
                        recoveryJob?.isActive == true ||
                        preparationJob?.isActive == true || (_uiState.value.loading && player == null)
                ) ) {
                    interruptedWhilePaused = true
                    invalidatePendingPlayback()
                    releasePlayer()
                }
                player?.pause()
                _uiState.value = _uiState.value.copy(playing = false)
                // The connection state shows disabled when the user turned danmaku off, so the UI
                // can tell that apart from a pause.
                stopDanmaku(
                    if (danmakuEnabled) LiveDanmakuConnectionState.DISCONNECTED
                    else LiveDanmakuConnectionState.DISABLED,
                )
            }
            is LivePlayerAction.Resume -> {
                // Playback work runs only on a real paused-to-resumed transition, while danmaku is
                // restarted on every Resume.
                val wasPaused = !screenResumed
                screenResumed = true
                if (wasPaused) {
                    if (interruptedWhilePaused && currentRoomId > 0L) {
                        interruptedWhilePaused = false
                        loadAndPlay()
                    } else if (shouldPlayWhenResumed) {
                        player?.play()
                    }
                }
                startDanmaku()
            }
            is LivePlayerAction.TogglePlayPause -> togglePlayPause()
            // Play and UserPause both record the user's intent through setUserPlaying, even when
            // the screen is paused.
            LivePlayerAction.Play -> setUserPlaying(playing = true)
            LivePlayerAction.UserPause -> setUserPlaying(playing = false)
            is LivePlayerAction.TogglePlaybackState -> togglePlayPause()
            is LivePlayerAction.ToggleControls -> {
                _uiState.value = _uiState.value.copy(
                    controlsVisible = !_uiState.value.controlsVisible,
                )
            }
            is LivePlayerAction.HideControls -> {
                _uiState.value = _uiState.value.copy(controlsVisible = false)
            }
            is LivePlayerAction.ToggleQualityMenu -> toggleQualityMenu()
            is LivePlayerAction.CloseQualityMenu -> {
                _uiState.value = _uiState.value.copy(qualityMenuVisible = false)
            }
            is LivePlayerAction.MoveQualitySelection -> moveQualitySelection(action.delta)
            is LivePlayerAction.ApplyFocusedQuality -> applyFocusedQuality()
            is LivePlayerAction.SelectLiveQuality -> selectLiveQuality(action.qn)
            is LivePlayerAction.ToggleLineMenu -> toggleLineMenu()
            is LivePlayerAction.CloseLineMenu -> {
                _uiState.value = _uiState.value.copy(lineMenuVisible = false)
            }
            is LivePlayerAction.MoveLineSelection -> moveLineSelection(action.delta)
            is LivePlayerAction.ApplyFocusedLine -> selectLiveLine(_uiState.value.focusedLiveLineId)
            is LivePlayerAction.SelectLiveLine -> selectLiveLine(action.id)
            LivePlayerAction.ToggleRoomDanmaku -> toggleRoomDanmaku()
            is LivePlayerAction.SelectLiveAspectRatio -> selectLiveAspectRatio(action.ratio)
            is LivePlayerAction.SelectDanmakuArea -> {
                // Only percentages listed in DanmakuScreenArea.choices are accepted; any other
                // value leaves state unchanged.
                val value = DanmakuScreenArea.choices.firstOrNull { it.first == action.percent } ?: return
                roomDanmakuAreaOverride = value.first
                danmakuScreenAreaPercent = value.first
                _uiState.value = _uiState.value.copy(
                    danmakuScreenAreaPercent = value.first,
                )
            }
            is LivePlayerAction.ChangeAutoReconnectLive -> savePreference(
                matches = { it.autoReconnectLive == action.enabled },
            ) { userPreferencesStore.updateAutoReconnectLive(action.enabled) }
            is LivePlayerAction.ChangeDefaultLiveQuality -> {
                // Only qualities present in liveDefaultQualityChoices are saved; others are
                // silently dropped.
                if (action.qn in liveDefaultQualityChoices.map { it.first }) {
                    savePreference(matches = { it.liveDefaultQuality == action.qn }) {
                        userPreferencesStore.updateLiveDefaultQuality(action.qn)
                    }
                }
            }
            is LivePlayerAction.ChangeDefaultLiveLineIndex -> {
                // Index 0 maps to no line at load time, since getOrNull(-1) returns null, so the
                // automatic line is used; 1 to 4 pick a line by 1-based position.
                if (action.index in 0..4) {
                    savePreference(matches = { it.liveDefaultLineIndex == action.index }) {
                        userPreferencesStore.updateLiveDefaultLineIndex(action.index)
                    }
                }
            }
            is LivePlayerAction.ChangeDefaultLiveAspectRatio -> savePreference(
                matches = { it.liveAspectRatio == action.ratio },
            ) { userPreferencesStore.updateLiveAspectRatio(action.ratio) }
        }
    }

    /**
     * Allows one save at a time: while preferenceSaving is true further calls return without
     * saving, so a rapid second change is dropped rather than queued.
     */
    private fun savePreference(
        matches: (UserPreferences) -> Boolean,
        save: suspend () -> Unit,
    ) {
        if (_uiState.value.preferenceSaving) return
        _uiState.value = _uiState.value.copy(preferenceSaving = true, preferenceError = null)
        viewModelScope.launch {
            try {
                // Waits until the store reports the saved value back.
                val saved = withTimeout(5_000) {
                    save()
                    userPreferencesStore.preferences.first(matches)
                }
                _uiState.value = _uiState.value.copy(preferences = saved)
            } catch (timeout: TimeoutCancellationException) {
                _uiState.value = _uiState.value.copy(preferenceError = "未确认偏好保存结果，请核对原设置后重试")
            } catch (cause: CancellationException) {
                // Other cancellations, such as viewModelScope being cleared, are rethrown so the
                // coroutine actually stops.
                throw cause
            } catch (_: Exception) {
                _uiState.value = _uiState.value.copy(preferenceError = "偏好保存或读取失败，请核对原设置后重试")
            } finally {
                // Runs on every outcome, including cancellation, so the saving flag cannot stay
                // stuck.
                _uiState.value = _uiState.value.copy(preferenceSaving = false)
            }
        }
    }

    private fun togglePlayPause() {
        val player = this.player ?: return
        // A null isPlaying result counts as not playing, so the toggle then asks to play.
        setUserPlaying(playing = player.isPlaying() != true)
    }

    private fun setUserPlaying(playing: Boolean) {
        // Intent is stored before the screen check, so a pause made while backgrounded is honoured
        // by Resume.
        shouldPlayWhenResumed = playing
        if (!screenResumed) return
        val player = this.player ?: return
        if (playing) player.play() else player.pause()
        // Playing is shown only if the session reports playing after the call, not merely because
        // play was requested.
        _uiState.value = _uiState.value.copy(playing = playing && player.isPlaying() == true)
    }

    /**
     * Bumping the generation makes every in-flight fetch, preparation callback and recovery stale;
     * it does not release the player itself.
     */
    private fun invalidatePendingPlayback() {
        loadGeneration++
        _uiState.value = _uiState.value.copy(
            streamReady = false,
            streamSwitchInProgress = false,
        )
        loadJob?.cancel()
        loadJob = null
        recoveryJob?.cancel()
        recoveryJob = null
    }

    /**
     * Snapshot of the room's quality and line overrides, taken before a switch so a failed switch
     * can put them back.
     */
    internal data class StreamSelection(
        val quality: Int?,
        val line: String?,
        val lineExplicit: Boolean,
    )

    private fun currentSelection(): StreamSelection = StreamSelection(
        quality = roomQualityOverride,
        line = roomLineOverride,
        lineExplicit = roomLineOverrideSet,
    )

    /**
     * Without restoreSelection this is a fresh load that drops the current session first; with it,
     * this is a switch that keeps the working session playing until the new stream is fetched.
     */
    internal fun loadAndPlay(qualityOverride: Int? = null, restoreSelection: StreamSelection? = null) {
        val generation = ++loadGeneration
        val roomId = currentRoomId
        recoveryJob?.cancel()
        loadJob?.cancel()
        val previousState = _uiState.value
        // A working player is kept while switching so it can be restored if the switch fails.
        val previousPlayer = player?.takeIf { restoreSelection != null && previousState.streamReady }
        val previousUrl = currentStreamUrl?.takeIf { previousPlayer != null }
        /**
         * A rollback target exists only when a session is kept, its URL is known and a selection
         * was given; return@let null covers the missing selection.
         */
        val rollback = previousUrl?.let { WorkingStream(it, restoreSelection ?: return@let null, previousState) }
        if (previousPlayer == null) {
            releasePlayer()
        }
        loadJob = viewModelScope.launch {
            // During a switch the old picture stays up, so only the switch flag is set instead of
            // loading and playing = false.
            if (previousPlayer != null) {
                _uiState.value = _uiState.value.copy(
                    error = null,
                    streamSwitchInProgress = true,
                    streamSwitchError = null,
                )
            } else {
                _uiState.value = _uiState.value.copy(
                    loading = true,
                    playing = false,
                    error = null,
                    streamReady = false,
                    streamSwitchInProgress = false,
                    streamSwitchError = null,
                )
            }
            try {
                // loadAndPlayTriple returns preferences, the requested quality and the stream, and
                // all of it must finish within 15 seconds.
                val (preferences, requestedQuality, stream) = withTimeout(15_000L) {
                    loadAndPlayTriple(this@LivePlayerViewModel, qualityOverride, roomId)
                }
                // A newer load or a room change since launch makes this result stale.
                if (generation != loadGeneration || roomId != currentRoomId) return@launch
                // A missing or blank URL first tries to keep the old stream and otherwise counts
                // as a failure for recovery.
                if (stream == null || stream.url.isBlank()) {
                    if (restoreWorkingStream(previousPlayer, restoreSelection, previousState, "没有可用播放地址")) return@launch
                    scheduleRecovery(generation, "EMPTY_STREAM_URL")
                    return@launch
                }
                val defaultLineIndex = preferences.liveDefaultLineIndex
                // An explicit room choice wins; otherwise the 1-based default index picks a line.
                // Example: index 2 with lines [a, b, c] selects b.
                val selectedLineId = when {
                    roomLineOverrideSet -> roomLineOverride
                    else -> stream.lineOptions.getOrNull(defaultLineIndex - 1)?.id
                }
                val selectedLine = stream.lineOptions.firstOrNull { it.id == selectedLineId }
                // Fallback is reported when an explicit line id is no longer offered, or when the
                // default index exceeds the list. Example: index 3 with two lines gives
                // getOrNull(2) = null and 3 > 2, so fallback is true.
                val lineFallback =
                    roomLineOverrideSet && selectedLineId != null && selectedLine == null ||
                        !roomLineOverrideSet && defaultLineIndex > stream.lineOptions.size
                // Clearing the id while roomLineOverrideSet stays true makes later loads use the
                // automatic line.
                if (lineFallback && roomLineOverrideSet) roomLineOverride = null
                val selectedUrl = selectedLine?.url ?: stream.url
                val selectedQualityOptions =
                    selectedLine?.qualityOptions ?: stream.qualityOptions
                val selectedCurrentQuality =
                    selectedLine?.currentQuality ?: stream.currentQuality
                // A notice is made only when a quality was requested, the room returned a positive
                // one and they differ. Example: requested 10000, returned 400 gives a message
                // naming the label of 400.
                val unavailableQuality = selectedCurrentQuality
                    .takeIf { requestedQuality > 0 && it > 0 && it != requestedQuality }
                val qualityFallback = unavailableQuality?.let {
                    "房间不支持所选画质，已使用${qualityLabel(it, selectedQualityOptions)}"
                }
                val current = _uiState.value
                // Menu focus goes to the returned quality if it is in the options, else to the
                // first option, else null for an empty list.
                val qualityCandidate = selectedQualityOptions
                    .firstOrNull { it.qn == selectedCurrentQuality }
                    ?.qn
                    ?: selectedQualityOptions.firstOrNull()?.qn
                val nextState = current.copy(
                    liveQualityOptions = selectedQualityOptions,
                    currentLiveQuality = selectedCurrentQuality,
                    focusedLiveQuality = qualityCandidate,
                    liveQualityFallbackMessage = qualityFallback,
                    liveLineOptions = stream.lineOptions,
                    currentLiveLineId = selectedLine?.id ?: stream.currentLineId,
                    selectedLiveLineId = selectedLine?.id,
                    focusedLiveLineId = selectedLine?.id,
                    liveLineFallbackMessage = if (lineFallback) "所选线路暂不可用，已切回自动线路" else null,
                )
                // During a switch the screen keeps the old details; nextState is handed to
                // preparePlayer as targetState instead of being shown now.
                val renderState = if (previousPlayer != null) _uiState.value else nextState
                _uiState.value = renderState.copy(
                    loading = true,
                    playing = false,
                    liveQualityFallbackMessage = if (previousPlayer != null) _uiState.value.liveQualityFallbackMessage else
                        qualityFallback?.let { "房间返回${qualityLabel(selectedCurrentQuality, selectedQualityOptions)}，等待播放确认" },
                    streamReady = false,
                    streamSwitchInProgress = previousPlayer != null,
                )
                preparePlayer(
                    url = selectedUrl,
                    generation = generation,
                    targetState = nextState,
                    rollback = rollback,
                    restoring = false,
                )
            } catch (error: TimeoutCancellationException) {
                if (generation != loadGeneration || roomId != currentRoomId) return@launch
                if (restoreWorkingStream(previousPlayer, restoreSelection, previousState, "请求超时")) return@launch
                scheduleRecovery(generation, "PLAY_URL_TIMEOUT")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Other failures only check the generation before trying to keep the old stream or
                // schedule a retry.
                if (generation != loadGeneration) return@launch
                if (restoreWorkingStream(previousPlayer, restoreSelection, previousState, "请求失败")) return@launch
                scheduleRecovery(generation, "PLAY_URL_${error::class.java.simpleName}")
            }
        }
    }

    /**
     * Everything needed to go back to a stream that was playing: its URL, the room overrides for
     * it and the ui state it showed.
     */
    internal data class WorkingStream(
        val url: String,
        val selection: StreamSelection,
        val state: LivePlayerUiState,
    )

    private fun restoreWorkingStream(
        previousPlayer: PlaybackSession?,
        restoreSelection: StreamSelection?,
        previousState: LivePlayerUiState,
        reason: String,
    ): Boolean {
        /**
         * Only restores when the kept session is still the current one, still ready and the screen
         * is resumed; returning false sends the caller to scheduleRecovery.
         */
        val working = previousPlayer
            ?.takeIf { player === it && _uiState.value.streamReady && screenResumed }
            ?.let { restoreSelection } ?: return false
        roomQualityOverride = working.quality
        roomLineOverride = working.line
        roomLineOverrideSet = working.lineExplicit
        /**
         * The old session keeps playing untouched; only overrides and menu focus go back to their
         * previous values and an error notice is shown.
         */
        val attempted = _uiState.value
        _uiState.value = attempted.copy(
            loading = false,
            error = null,
            focusedLiveQuality = previousState.currentLiveQuality,
            focusedLiveLineId = previousState.selectedLiveLineId,
            requestedLiveQuality = previousState.requestedLiveQuality,
            streamSwitchInProgress = false,
            streamSwitchError = "切换未成功（$reason），继续原画质和线路；可重新选择后重试",
        )
        return true
    }

    private fun toggleQualityMenu() {
        val state = _uiState.value
        if (state.liveQualityOptions.isEmpty()) return
        // Keeps the previous focus if it is still an offered quality, otherwise starts from the
        // current quality.
        val focused = state.focusedLiveQuality
            ?.takeIf { quality -> state.liveQualityOptions.any { it.qn == quality } }
            ?: state.currentLiveQuality
        _uiState.value = state.copy(
            qualityMenuVisible = !state.qualityMenuVisible,
            focusedLiveQuality = focused,
            lineMenuVisible = false,
        )
    }

    private fun moveQualitySelection(delta: Int) {
        val state = _uiState.value
        val options = state.liveQualityOptions
        if (!state.qualityMenuVisible || options.isEmpty() || delta == 0) return
        // A focus not found in the list is treated as index 0. floorMod wraps both ways: with 3
        // options at index 0 and delta -1 the focus moves to index 2.
        val index = options.indexOfFirst { it.qn == state.focusedLiveQuality }.takeIf { it >= 0 } ?: 0
        _uiState.value = state.copy(
            focusedLiveQuality = options[Math.floorMod(index + delta, options.size)].qn,
        )
    }

    private fun applyFocusedQuality() {
        _uiState.value.focusedLiveQuality?.let(::selectLiveQuality)
    }

    private fun selectLiveQuality(qn: Int) {
        // Picks are ignored while a switch is running and for qualities not offered.
        if (_uiState.value.streamSwitchInProgress) return
        if (_uiState.value.liveQualityOptions.none { it.qn == qn }) return
        _uiState.value = _uiState.value.copy(
            qualityMenuVisible = false,
            focusedLiveQuality = qn,
        )
        // Re-picking the current quality on a ready stream only closes the menu.
        if (qn == _uiState.value.currentLiveQuality && _uiState.value.streamReady) return
        // The snapshot is taken before the override changes, so a rollback gets the old values.
        val selection = currentSelection()
        roomQualityOverride = qn
        recoveryAttempts = 0
        loadAndPlay(qualityOverride = qn, restoreSelection = selection)
    }

    private fun toggleLineMenu() {
        val state = _uiState.value
        // The menu opens only when there are at least two lines to choose from.
        if (state.liveLineOptions.size < 2) return
        _uiState.value = state.copy(
            qualityMenuVisible = false,
            lineMenuVisible = !state.lineMenuVisible,
            focusedLiveLineId = state.selectedLiveLineId,
        )
    }

    private fun moveLineSelection(delta: Int) {
        val state = _uiState.value
        if (!state.lineMenuVisible || delta == 0) return
        // A null id stands for the automatic line.
        val ids = listOf<String?>(null) + state.liveLineOptions.map { it.id }
        val index = ids.indexOf(state.focusedLiveLineId).takeIf { it >= 0 } ?: 0
        _uiState.value = state.copy(
            focusedLiveLineId = ids[Math.floorMod(index + delta, ids.size)],
        )
    }

    private fun selectLiveLine(id: String?) {
        val state = _uiState.value
        if (state.streamSwitchInProgress) return
        // A null id is always accepted as the automatic line; other ids must be offered.
        if (id != null && state.liveLineOptions.none { it.id == id }) return
        _uiState.value = state.copy(
            lineMenuVisible = false,
            focusedLiveLineId = id,
        )
        // A reload is skipped only when the same line was already chosen explicitly and the stream
        // is ready, so the first explicit pick of the current automatic line still reloads.
        if (id == state.selectedLiveLineId && roomLineOverrideSet && state.streamReady) return
        val selection = currentSelection()
        roomLineOverride = id
        roomLineOverrideSet = true
        recoveryAttempts = 0
        loadAndPlay(restoreSelection = selection)
    }

    private fun toggleRoomDanmaku() {
        // Storing the override keeps this room's choice even when preference updates change the
        // global setting.
        danmakuEnabled = !danmakuEnabled
        roomDanmakuOverride = danmakuEnabled
        _uiState.value = _uiState.value.copy(danmakuEnabled = danmakuEnabled)
        if (danmakuEnabled) startDanmaku()
        else stopDanmaku(LiveDanmakuConnectionState.DISABLED)
    }

    private fun selectLiveAspectRatio(ratio: VideoAspectRatio) {
        roomAspectRatioOverride = ratio
        _uiState.value = _uiState.value.copy(liveAspectRatio = ratio)
    }

    /**
     * Unknown qualities are shown as their number with a fixed suffix.
     */
    private fun qualityLabel(qn: Int, options: List<LiveQualityOption>): String =
        options.firstOrNull { it.qn == qn }?.label ?: "${qn}档"

    /**
     * Copies only the stream menu and quality fields from source; loading, playing and switch
     * flags stay as in current.
     */
    internal fun withStreamDetails(
        current: LivePlayerUiState,
        source: LivePlayerUiState,
    ): LivePlayerUiState = current.copy(
        liveQualityOptions = source.liveQualityOptions,
        currentLiveQuality = source.currentLiveQuality,
        focusedLiveQuality = source.focusedLiveQuality,
        liveQualityFallbackMessage = source.liveQualityFallbackMessage,
        liveLineOptions = source.liveLineOptions,
        currentLiveLineId = source.currentLiveLineId,
        selectedLiveLineId = source.selectedLiveLineId,
        focusedLiveLineId = source.focusedLiveLineId,
        liveLineFallbackMessage = source.liveLineFallbackMessage,
        requestedLiveQuality = source.requestedLiveQuality,
    )

    private fun preparePlayer(
        url: String,
        generation: Long,
        targetState: LivePlayerUiState,
        rollback: WorkingStream?,
        restoring: Boolean,
    ) {
        // The previous session, including one kept during a switch, is released here, after the
        // new URL is known.
        releasePlayer()
        // A factory failure goes to recoverPreparation, which may roll back to the old stream or
        // schedule a retry.
        val createdPlayer = try {
            playbackSessionFactory.create()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            recoverPreparation(generation, rollback, restoring, "PLAYER_CREATE_FAILED")
            return
        }
        player = createdPlayer
        // Boolean refs act as mutable flags shared by the collectors, the deadline job and the
        // catch below for this one session. terminal makes sure a session's failure is
        // handled only once.
        val terminal = Ref.BooleanRef()
        val sessionReady = Ref.BooleanRef()
        createdPlayer.setAudioLevelingMode(audioLevelingMode)
        // Cleared so the new stream's aspect ratio is learned from the new session and not carried
        // over.
        _uiState.value = _uiState.value.copy(sourceVideoAspectRatio = null)
        videoFormatJob = viewModelScope.launch {
            preparePlayerFormatCollection(this@LivePlayerViewModel, createdPlayer)
        }
        playbackStateJob = viewModelScope.launch {
            // This watcher gets the URL, target state, rollback and restoring flag, so it can
            // apply the target state or hand off a failure for this session.
            preparePlayerStateCollection(this@LivePlayerViewModel, createdPlayer, terminal, sessionReady, url, targetState, generation, restoring, rollback)
        }
        preparePlayerArmStallDeadline(createdPlayer, terminal, generation, sessionReady, rollback, restoring)
        try {
            // A throw from prepareLive goes through the same single-shot failure path as the
            // watchers and the deadline.
            createdPlayer.prepareLive(url)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            preparationFailed(terminal, createdPlayer, generation, sessionReady, rollback, restoring, "STREAM_PREPARE_FAILED")
        }
    }

    internal fun preparationFailed(
        terminal: Ref.BooleanRef,
        createdPlayer: PlaybackSession,
        generation: Long,
        sessionReady: Ref.BooleanRef,
        rollback: WorkingStream?,
        restoring: Boolean,
        code: String,
    ) {
        // Ignores a second failure report for the same session, a session already replaced or a
        // stale load.
        if (terminal.element || player !== createdPlayer || generation != loadGeneration) return
        terminal.element = true
        // The deadline is cancelled so it cannot report this session again.
        preparationJob?.cancel()
        preparationJob = null
        // Once the new session has played, rolling back to the old stream is no longer useful.
        recoverPreparation(generation, rollback.takeUnless { sessionReady.element }, restoring, code)
    }

    internal fun preparePlayerArmStallDeadline(
        createdPlayer: PlaybackSession,
        terminal: Ref.BooleanRef,
        generation: Long,
        sessionReady: Ref.BooleanRef,
        rollback: WorkingStream?,
        restoring: Boolean,
    ) {
        // If a deadline job is still active, no second one is armed.
        if (preparationJob?.isActive == true) return
        preparationJob = viewModelScope.launch {
            armStallDeadline(this@LivePlayerViewModel, createdPlayer, terminal, generation, sessionReady, rollback, restoring)
        }
    }

    private fun recoverPreparation(
        generation: Long,
        rollback: WorkingStream?,
        restoring: Boolean,
        code: String,
    ) {
        // Stale failures are dropped so they cannot start a rollback or a retry over a newer load.
        if (generation != loadGeneration) return
        // The rollback re-prepares the old URL with rollback = null and restoring = true, so a
        // failed restore does not loop and ends in the branch below.
        if (rollback != null && screenResumed) {
            roomQualityOverride = rollback.selection.quality
            roomLineOverride = rollback.selection.line
            roomLineOverrideSet = rollback.selection.lineExplicit
            _uiState.value = withStreamDetails(_uiState.value, rollback.state).copy(
                loading = true,
                playing = false,
                streamReady = false,
                streamSwitchInProgress = true,
                streamSwitchError = "切换未成功，正在恢复原画质和线路",
            )
            preparePlayer(rollback.url, generation, rollback.state, rollback = null, restoring = true)
            return
        }
        // Marks that both the switch and the restore failed before a normal retry is scheduled.
        if (restoring) {
            _uiState.value = _uiState.value.copy(
                streamSwitchError = "切换未成功，原播放恢复失败；请重试",
            )
        }
        releasePlayer()
        scheduleRecovery(generation, code)
    }

    private fun scheduleRecovery(failedGeneration: Long, errorCode: String) {
        // Stale failures and failures arriving while a retry is already pending are ignored.
        if (failedGeneration != loadGeneration) return
        if (recoveryJob?.isActive == true) return
        _uiState.value = _uiState.value.copy(
            streamReady = false,
            streamSwitchInProgress = false,
        )
        // With auto reconnect off the user gets an error and no retry; the two timeout codes get a
        // separate timeout message.
        if (!autoReconnectLive) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                playing = false,
                error = if (errorCode == "PLAY_URL_TIMEOUT" || errorCode == "STREAM_PREPARE_TIMEOUT") {
                    "直播连接超时，自动重连已关闭，请手动重试"
                } else {
                    "直播连接失败（$errorCode），自动重连已关闭，请手动重试"
                },
            )
            return
        }
        // While paused no retry is started; a later Resume reloads only if the user still wanted
        // playback.
        if (!screenResumed) {
            interruptedWhilePaused = shouldPlayWhenResumed
            return
        }
        // After MAX_RECOVERY_ATTEMPTS retries have been scheduled, the next failure shows a final
        // error and waits for a manual Retry.
        if (recoveryAttempts >= MAX_RECOVERY_ATTEMPTS) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                playing = false,
                error = if (errorCode == "PLAY_URL_TIMEOUT" || errorCode == "STREAM_PREPARE_TIMEOUT") {
                    "直播连接超时，自动重连已用完，请手动重试"
                } else {
                    "直播播放出错（$errorCode），自动重连已用完，请手动重试"
                },
            )
            return
        }
        recoveryAttempts++
        val attempt = recoveryAttempts
        val roomId = currentRoomId
        _uiState.value = _uiState.value.copy(
            loading = true,
            playing = false,
            error = "直播中断，正在重新连接（$attempt/$MAX_RECOVERY_ATTEMPTS）",
        )
        recoveryJob = viewModelScope.launch {
            try {
                // The delay grows linearly: 750 ms before the first retry and 1500 ms before the
                // second.
                delay(RECOVERY_BASE_DELAY_MS * attempt)
                // A new load, room change or pause during the delay cancels this retry.
                if (failedGeneration != loadGeneration || roomId != currentRoomId || !screenResumed) return@launch
                loadAndPlay()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (failedGeneration != loadGeneration) return@launch
                scheduleRecovery(failedGeneration, "RECOVERY_${error::class.java.simpleName}")
            }
        }
    }

    fun bindSurface(surfaceView: SurfaceView) {
        // Surface calls are forwarded to the current session only; with no session they do
        // nothing.
        player?.bindSurfaceView(surfaceView)
    }

    fun bindTextureView(textureView: TextureView) {
        player?.bindTextureView(textureView)
    }

    fun onSurfaceCreated(surface: Surface) {
        player?.bindSurface(surface)
    }

    fun onSurfaceDestroyed() {
        player?.bindSurface(null)
    }

    /**
     * Session-bound jobs are cancelled and the stream URL is forgotten before the session is
     * released; with no session only the jobs are cleared.
     */
    private fun releasePlayer() {
        preparationJob?.cancel()
        preparationJob = null
        currentStreamUrl = null
        playbackStateJob?.cancel()
        playbackStateJob = null
        videoFormatJob?.cancel()
        videoFormatJob = null
        player?.release()
        player = null
    }

    internal fun startDanmaku() {
        danmakuJob?.cancel()
        val roomId = currentRoomId
        // Danmaku runs only for an entered room, a resumed screen and with both switches on;
        // otherwise the state reports disabled or disconnected as matching the user's choice.
        if (roomId <= 0L || !screenResumed || !danmakuEnabled || !danmakuScrollEnabled) {
            stopDanmaku(
                if (danmakuEnabled) LiveDanmakuConnectionState.DISCONNECTED
                else LiveDanmakuConnectionState.DISABLED,
            )
            return
        }
        _uiState.value = _uiState.value.copy(
            danmakuConnection = LiveDanmakuConnectionState.CONNECTING,
            activeDanmaku = emptyList(),
        )
        // Stream errors go to onDanmakuFailure instead of ending viewModelScope with an exception.
        danmakuJob = viewModelScope.launch {
            liveDanmakuRepository.observe(roomId)
                .catch { error -> onDanmakuFailure(error, roomId, this@LivePlayerViewModel) }
                .collect(DanmakuEventCollector(roomId, this@LivePlayerViewModel))
        }
    }

    /**
     * Messages are trimmed and cut to MAX_LIVE_DANMAKU_TEXT characters; empty or blocked text and
     * messages arriving while danmaku is off are dropped.
     */
    internal fun appendDanmaku(id: Long, rawText: String) {
        if (!danmakuEnabled || !danmakuScrollEnabled) return
        val text = rawText.trim().take(MAX_LIVE_DANMAKU_TEXT)
        if (text.isEmpty()) return
        if (DanmakuKeywordRules.isBlocked(
                text = text,
                exactWords = danmakuExactBlockedWords,
                containsWords = danmakuContainsBlockedWords,
            )
        ) return
        val now = SystemClock.elapsedRealtime()
        val activeCount = if (danmakuLowPowerMode) MAX_LOW_POWER_DANMAKU else MAX_ACTIVE_DANMAKU
        // Expired entries older than the 30 second display time are removed, then at most one less
        // than the limit is kept so the new one fits. Example: 80 live entries become 79 plus the
        // new one.
        val active = _uiState.value.activeDanmaku
            .filter { now - it.startTimeMs < LIVE_DANMAKU_DURATION_MS }
            .takeLast(activeCount - 1)
        // Ids not greater than zero are replaced by a local counter.
        val messageId = if (id > 0L) id else nextDanmakuId++
        _uiState.value = _uiState.value.copy(
            activeDanmaku = active + ActiveDanmaku(
                id = messageId,
                text = text,
                lane = (nextDanmakuLane++ % danmakuLaneCount).toInt(),
                startTimeMs = now,
                durationMs = LIVE_DANMAKU_DURATION_MS,
                color = 0xFFFFFFFF.toInt(),
                mode = DanmakuMode.SCROLL_LEFT,
            ),
        )
    }

    /**
     * Lane counter for appendDanmaku; taken modulo danmakuLaneCount on each use.
     */
    private var nextDanmakuLane: Long = 0

    /**
     * Cancels the stream and clears shown messages, whichever state is reported.
     */
    internal fun stopDanmaku(state: LiveDanmakuConnectionState) {
        danmakuJob?.cancel()
        danmakuJob = null
        _uiState.value = _uiState.value.copy(
            danmakuConnection = state,
            activeDanmaku = emptyList(),
        )
    }

    /**
     * Stops every job this class started and releases the session when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        recoveryJob?.cancel()
        loadJob?.cancel()
        preferencesJob?.cancel()
        stopDanmaku(LiveDanmakuConnectionState.DISABLED)
        releasePlayer()
    }

    /**
     * Maps the density name to a lane count: sparse or low gives 6, high or dense gives 12 and any
     * other value, including unknown names, gives 8.
     */
    internal fun laneCountFor(preferences: UserPreferences): Int = when (preferences.danmakuDensity) {
        "sparse", "low" -> 6
        "high", "dense" -> 12
        else -> 8
    }

    /**
     * Retry delay base and cap, danmaku list limits for normal and low power mode, display time in
     * milliseconds and text length cap.
     */
    private companion object {
        const val RECOVERY_BASE_DELAY_MS = 750L
        const val MAX_RECOVERY_ATTEMPTS = 2
        const val MAX_ACTIVE_DANMAKU = 80
        const val MAX_LOW_POWER_DANMAKU = 40
        const val LIVE_DANMAKU_DURATION_MS = 30_000L
        const val MAX_LIVE_DANMAKU_TEXT = 180
    }
}
