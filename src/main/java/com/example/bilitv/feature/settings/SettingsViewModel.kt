/*
 * Drives the settings screen: `SettingsUiState` holds the displayed values and
 * `UserPreferencesStore` holds the stored ones, with `withPreferences` and `withoutPreferences`
 * converting between them. Each action from the screen goes through `dispatch`, which updates the
 * state right away and then calls `savePreference`. `savePreference` writes the change, reads the
 * store back and accepts it only if the stored values match what the screen showed.
 * `confirmedPreferences` is the last store snapshot known to match the screen, and every save is
 * built on top of it. A separate reader job follows the store and does this: it ignores emissions
 * while a save runs or an error is shown, and it can be restarted through retry. The same class
 * also handles account switching, logout, cache clearing and JSON export or import of the
 * settings.
 */
package com.example.bilitv.feature.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.datastore.UserPreferencesStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import com.example.bilitv.core.model.DanmakuKeywordRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.example.bilitv.core.model.AppStartPage
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.ImageQuality
import com.example.bilitv.core.model.NavigationOrder
import com.example.bilitv.core.model.PlaybackEndAction
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.UiTextSize
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoCardOpenMode
import com.example.bilitv.core.model.VideoCardSize
import com.example.bilitv.core.model.VideoScaleMode

/** Loads settings state and writes user preferences back to stores. */
class SettingsViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val sessionRepository: SessionRepository,
    internal val preferencesRepository: UserPreferencesStore
) : ViewModel() {
    /**
     * Single source of screen state. It is internal so helper classes given this view model can
     * update it too.
     */
    internal val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()
    /**
     * Last store snapshot accepted by `acceptPreferences` or by a successful save read-back. It
     * stays null until the first read succeeds, and `savePreference` refuses to run while it is
     * null.
     */
    private var confirmedPreferences: UserPreferences? = null
    /**
     * Handle to the running import-preview coroutine, so that a newer preview or a cancel can stop
     * the older one.
     */
    private var importPreviewJob: Job? = null
    /**
     * Handle to the running store reader. Restarting a read cancels the previous collector first,
     * so at most one `collect` feeds `acceptPreferences`.
     */
    private var preferenceReadJob: Job? = null
    /**
     * Serializes saves, so that one save's write and read-back are never interleaved with
     * another's and each save sees the baseline left by the previous one.
     */
    private val preferenceSaveMutex = Mutex()

    /**
     * Starts three independent coroutines in `viewModelScope`: session changes, the saved account
     * list, and the preference reader. Each is cancelled when the view model is cleared.
     */
    init {
        viewModelScope.launch {
            sessionRepository.session.collect(SettingsSessionCollector(this@SettingsViewModel))
        }
        viewModelScope.launch {
            // Only the account list is copied here; the other fields are left to their own flows.
            sessionRepository.savedAccounts.collect { accounts ->
                _uiState.update { it.copy(savedAccounts = accounts) }
            }
        }
        // Puts the screen into the reading state immediately, so that preference actions are held
        // back by `dispatch` until the first snapshot is accepted.
        readPreferences()
    }

    /**
     * Produces a backup of the settings as they are in the store, not as the screen shows them, so
     * an unconfirmed edit on screen is not exported.
     */
    suspend fun exportSettingsJson(): String {
        // If the store does not emit within 15 seconds, `error` throws `IllegalStateException`
        // carrying the timeout message, and the caller has to handle it.
        val preferences = withTimeoutOrNull(15_000L) {
            preferencesRepository.preferences.first()
        } ?: error("设置读取超时，请重试")
        return SettingsBackupCodec.encode(preferences)
    }

    /**
     * Starts a preview of an import and returns at once. Its result is expected in
     * `settingsImportPreview`, which `ConfirmSettingsImport` reads.
     */
    fun previewSettingsImport(json: String) {
        // Cancels an earlier preview still running, so a slower earlier parse cannot overwrite the
        // preview of a later one.
        importPreviewJob?.cancel()
        importPreviewJob = viewModelScope.launch {
            PreviewSettingsImportJob(json, this@SettingsViewModel)()
        }
    }

    // Routes each settings action to a state update and a stored preference change.
    fun dispatch(action: SettingsAction) {
        // Account, cache, status and reset-dialog actions always run; the rest only once preferences are loaded and idle.
        if (action is SettingsAction.SwitchAccount || action == SettingsAction.Logout || action is SettingsAction.ChangeCacheCategory || action == SettingsAction.ClearCache || action == SettingsAction.CancelSettingsImport || action == SettingsAction.DismissStatus || action == SettingsAction.RetryPreferences || action is SettingsAction.ChangePreferenceResetScope || action == SettingsAction.RequestPreferenceReset || action == SettingsAction.CancelPreferenceReset || !_uiState.value.preferencesSaving && !_uiState.value.preferencesReading && _uiState.value.preferencesLoaded && _uiState.value.preferencesError == null) {
            // Most branches follow one pattern: normalize the input, write it into the state, then
            // save. The order matters because `savePreference` takes its default `expected` from
            // `_uiState.value` at the moment it is called, so the state must already hold the new
            // value.
            when (action) {
                is SettingsAction.ChangeDefaultStartPage -> {
                    _uiState.update { it.copy(defaultStartPage = action.page) }
                    // `persist` writes just this one field. The read-back inside `savePreference`
                    // then checks every preference field against the screen, not only this one.
                    savePreference(persist = { preferencesRepository.updateDefaultStartPage(action.page) })
                }
                is SettingsAction.ChangeUiTextSize -> {
                    _uiState.update { it.copy(uiTextSize = action.size) }
                    savePreference(persist = { preferencesRepository.updateUiTextSize(action.size) })
                }
                is SettingsAction.ChangeVideoCardSize -> {
                    _uiState.update { it.copy(videoCardSize = action.size) }
                    savePreference(persist = { preferencesRepository.updateVideoCardSize(action.size) })
                }
                is SettingsAction.ChangeImageQuality -> {
                    _uiState.update { it.copy(imageQuality = action.quality) }
                    savePreference(persist = { preferencesRepository.updateImageQuality(action.quality) })
                }
                is SettingsAction.ChangeImageCacheLimitMb -> {
                    _uiState.update { it.copy(imageCacheLimitMb = action.limitMb) }
                    savePreference(persist = { preferencesRepository.updateImageCacheLimitMb(action.limitMb) })
                }
                is SettingsAction.ChangeFullscreenApp -> {
                    _uiState.update { it.copy(fullscreenApp = action.enabled) }
                    savePreference(persist = { preferencesRepository.updateFullscreenApp(action.enabled) })
                }
                is SettingsAction.ChangeVideoCardOpenMode -> {
                    _uiState.update { it.copy(videoCardOpenMode = action.mode) }
                    savePreference(persist = { preferencesRepository.updateVideoCardOpenMode(action.mode) })
                }
                is SettingsAction.ChangeNavigationOrder -> {
                    _uiState.update { it.copy(navigationOrder = action.order) }
                    savePreference(persist = { preferencesRepository.updateNavigationOrder(action.order) })
                }
                is SettingsAction.ChangeThemeMode -> {
                    _uiState.update { it.copy(themeMode = action.mode) }
                    savePreference(persist = { preferencesRepository.updateThemeMode(action.mode) })
                }
                SettingsAction.ToggleCardViewCount -> {
                    // The new value is computed from the shown state, not from the store, so two
                    // quick toggles flip the value twice, provided the first save has finished and
                    // `dispatch` lets the second through.
                    val next = !_uiState.value.showCardViewCount
                    _uiState.update { it.copy(showCardViewCount = next) }
                    savePreference(persist = { preferencesRepository.updateShowCardViewCount(next) })
                }
                SettingsAction.ToggleCardDuration -> {
                    val next = !_uiState.value.showCardDuration
                    _uiState.update { it.copy(showCardDuration = next) }
                    savePreference(persist = { preferencesRepository.updateShowCardDuration(next) })
                }
                SettingsAction.ToggleCardPublishDate -> {
                    val next = !_uiState.value.showCardPublishDate
                    _uiState.update { it.copy(showCardPublishDate = next) }
                    savePreference(persist = { preferencesRepository.updateShowCardPublishDate(next) })
                }
                is SettingsAction.ChangePreferenceResetScope -> _uiState.update { it.copy(preferenceResetScope = action.scope) }
                is SettingsAction.RequestPreferenceReset -> _uiState.update { it.copy(showPreferenceResetConfirmation = true) }
                // Like the other reset-dialog actions, this runs even while a save or read is in
                // progress, so the dialog can always be closed.
                SettingsAction.CancelPreferenceReset -> _uiState.update { it.copy(showPreferenceResetConfirmation = false) }
                is SettingsAction.ConfirmPreferenceReset -> {
                    // The scope is read before the dialog flag is cleared; the two are separate
                    // fields, so the scope stays as selected.
                    val scope = _uiState.value.preferenceResetScope
                    _uiState.update { it.copy(showPreferenceResetConfirmation = false) }
                    // `dispatch` only lets this action through when `preferencesLoaded` is true,
                    // and `acceptPreferences` sets `confirmedPreferences` before it sets that
                    // flag, so the `!!` has a value here. `resetPreview` computes the expected
                    // result of the reset locally.
                    val preferences = confirmedPreferences!!.resetPreview(scope)
                    // A reset can change many fields, so the check is exact equality with the
                    // locally computed reset result instead of the default per-field comparison
                    // with the screen.
                    savePreference(
                        expected = _uiState.value.withPreferences(preferences),
                        matches = { it == preferences },
                        persist = { preferencesRepository.resetPreferences(scope) },
                    )
                }
                is SettingsAction.ChangeQuality -> {
                    _uiState.value = _uiState.value.copy(defaultQuality = action.quality)
                    // The screen keeps the label while the store gets the numeric code from
                    // `qnOf`. For example, "720P" is shown and 64 is stored, and a label not in
                    // `qnOf` is stored as 80.
                    savePreference(persist = { preferencesRepository.updateDefaultQuality(qnOf(action.quality)) })
                }
                is SettingsAction.ChangeCodecPreference -> {
                    _uiState.value = _uiState.value.copy(codecPreference = action.codec)
                    savePreference(persist = { preferencesRepository.updateCodecPreference(action.codec) })
                }
                is SettingsAction.ChangeAudioTrackPreference -> {
                    _uiState.update { it.copy(audioTrackPreference = action.preference) }
                    savePreference(persist = { preferencesRepository.updateAudioTrackPreference(action.preference) })
                }
                is SettingsAction.ChangeAudioLevelingMode -> {
                    _uiState.update { it.copy(audioLevelingMode = action.mode) }
                    savePreference(persist = { preferencesRepository.updateAudioLevelingMode(action.mode) })
                }
                is SettingsAction.ChangeDefaultCoinNumber -> {
                    // A value outside 1..2 falls back to 1 rather than being clamped, so 3 becomes
                    // 1 and not 2.
                    val number = action.number.takeIf { it in 1..2 } ?: 1
                    _uiState.update { it.copy(defaultCoinNumber = number) }
                    savePreference(persist = { preferencesRepository.updateDefaultCoinNumber(number) })
                }
                is SettingsAction.ChangeDefaultPlayMode -> {
                    // Label to code and back: an unknown label becomes "SEQUENCE", and the screen
                    // then shows `modeLabelOf("SEQUENCE")`, so the displayed label always matches
                    // what is stored.
                    val mode = modeCodeOf(action.label)
                    // Showing the round-tripped label is what lets the default read-back
                    // comparison succeed: `withPreferences` maps the stored code to this same
                    // label.
                    _uiState.update { it.copy(defaultPlayMode = modeLabelOf(mode)) }
                    savePreference(persist = { preferencesRepository.updateDefaultPlayMode(mode) })
                }
                is SettingsAction.ChangePlaybackEndAction -> {
                    _uiState.update { it.copy(playbackEndAction = action.action) }
                    savePreference(persist = { preferencesRepository.updatePlaybackEndAction(action.action) })
                }
                is SettingsAction.ToggleDanmaku -> {
                    val next = !_uiState.value.danmakuEnabled
                    _uiState.value = _uiState.value.copy(danmakuEnabled = next)
                    savePreference(persist = { preferencesRepository.updateDanmakuEnabled(next) })
                }
                is SettingsAction.ChangeDanmakuOpacity -> {
                    // Clamped into 0.2..1, so 0.1 is stored as 0.2 and 1.3 as 1.0. Both the screen
                    // and the store receive the clamped value.
                    val opacity = action.value.coerceIn(0.2f, 1f)
                    _uiState.value = _uiState.value.copy(danmakuOpacity = opacity)
                    savePreference(persist = { preferencesRepository.updateDanmakuOpacity(opacity) })
                }
                is SettingsAction.ChangeDanmakuDensity -> {
                    _uiState.value = _uiState.value.copy(danmakuDensity = action.value)
                    savePreference(persist = { preferencesRepository.updateDanmakuDensity(action.value) })
                }
                is SettingsAction.ChangeDanmakuScreenArea -> {
                    // Only the listed area percentages are accepted; anything else, such as 60,
                    // becomes 50.
                    val percent = action.percent.takeIf { it in DANMAKU_SCREEN_AREA_OPTIONS } ?: 50
                    _uiState.update { it.copy(danmakuScreenAreaPercent = percent) }
                    savePreference(persist = { preferencesRepository.updateDanmakuScreenArea(percent) })
                }
                // `togglePreference` reads the current flag, flips it, writes it into the state
                // and then saves, which is the same order as the hand-written toggle branches.
                SettingsAction.ToggleDanmakuLowPowerMode -> togglePreference(_uiState.value.danmakuLowPowerMode, { value -> _uiState.update { it.copy(danmakuLowPowerMode = value) } }, preferencesRepository::updateDanmakuLowPowerMode)
                SettingsAction.ToggleDanmakuScroll -> togglePreference(_uiState.value.danmakuScrollEnabled, { value -> _uiState.update { it.copy(danmakuScrollEnabled = value) } }, preferencesRepository::updateDanmakuScrollEnabled)
                SettingsAction.ToggleDanmakuTop -> togglePreference(_uiState.value.danmakuTopEnabled, { value -> _uiState.update { it.copy(danmakuTopEnabled = value) } }, preferencesRepository::updateDanmakuTopEnabled)
                SettingsAction.ToggleDanmakuBottom -> togglePreference(_uiState.value.danmakuBottomEnabled, { value -> _uiState.update { it.copy(danmakuBottomEnabled = value) } }, preferencesRepository::updateDanmakuBottomEnabled)
                SettingsAction.ToggleDanmakuColor -> togglePreference(_uiState.value.danmakuColorEnabled, { value -> _uiState.update { it.copy(danmakuColorEnabled = value) } }, preferencesRepository::updateDanmakuColorEnabled)
                is SettingsAction.ChangeDanmakuSmartFilterLevel -> {
                    _uiState.update { it.copy(danmakuSmartFilterLevel = action.level) }
                    savePreference(persist = { preferencesRepository.updateDanmakuSmartFilterLevel(action.level) })
                }
                is SettingsAction.SetDanmakuExactBlockedWords -> {
                    // The words are normalized once and the same list goes to the screen and the
                    // store, so the read-back comparison sees identical values.
                    val words = DanmakuKeywordRules.normalize(action.words)
                    _uiState.update { it.copy(danmakuExactBlockedWords = words) }
                    savePreference(persist = { preferencesRepository.updateDanmakuExactBlockedWords(words) })
                }
                is SettingsAction.SetDanmakuContainsBlockedWords -> {
                    val words = DanmakuKeywordRules.normalize(action.words)
                    _uiState.update { it.copy(danmakuContainsBlockedWords = words) }
                    savePreference(persist = { preferencesRepository.updateDanmakuContainsBlockedWords(words) })
                }
                is SettingsAction.ChangeDanmakuSizeScale -> {
                    // Size and speed scale share the range 0.5..2, so 0.25 becomes 0.5 and 3
                    // becomes 2.
                    val scale = action.value.coerceIn(0.5f, 2f)
                    _uiState.update { it.copy(danmakuSizeScale = scale) }
                    savePreference(persist = { preferencesRepository.updateDanmakuSizeScale(scale) })
                }
                is SettingsAction.ChangeDanmakuSpeedScale -> {
                    val scale = action.value.coerceIn(0.5f, 2f)
                    _uiState.update { it.copy(danmakuSpeedScale = scale) }
                    savePreference(persist = { preferencesRepository.updateDanmakuSpeedScale(scale) })
                }
                is SettingsAction.ChangeVideoAspectRatio -> {
                    _uiState.update { it.copy(videoAspectRatio = action.value) }
                    savePreference(persist = { preferencesRepository.updateVideoAspectRatio(action.value) })
                }
                is SettingsAction.ChangeVideoScaleMode -> {
                    _uiState.update { it.copy(videoScaleMode = action.mode) }
                    savePreference(persist = { preferencesRepository.updateVideoScaleMode(action.mode) })
                }
                is SettingsAction.ChangeSubtitleLang -> {
                    _uiState.value = _uiState.value.copy(subtitleLanguage = action.lang)
                    // The screen shows the language label while the store gets the code from
                    // `langCodeOf`; a label not listed there is stored as "zh-Hans".
                    savePreference(persist = { preferencesRepository.updateSubtitleLanguage(langCodeOf(action.lang)) })
                }
                is SettingsAction.ChangeSubtitleSecondaryLang -> {
                    _uiState.value = _uiState.value.copy(subtitleSecondaryLanguage = action.lang)
                    savePreference(persist = { preferencesRepository.updateSubtitleSecondaryLanguage(langCodeOf(action.lang)) })
                }
                is SettingsAction.ChangeSubtitleMode -> {
                    _uiState.update { it.copy(subtitleMode = action.mode) }
                    savePreference(persist = { preferencesRepository.updateSubtitleMode(action.mode) })
                }
                is SettingsAction.ChangeSubtitleFontSize -> {
                    // Font size percentage is clamped into 70..180, so 200 is stored as 180.
                    val size = action.percentage.coerceIn(70, 180)
                    _uiState.update { it.copy(subtitleFontSize = size) }
                    savePreference(persist = { preferencesRepository.updateSubtitleFontSize(size) })
                }
                is SettingsAction.ChangeSubtitleBackgroundAlpha -> {
                    // Same 0.2..1 clamp as danmaku opacity.
                    val alpha = action.alpha.coerceIn(0.2f, 1f)
                    _uiState.update { it.copy(subtitleBackgroundAlpha = alpha) }
                    savePreference(persist = { preferencesRepository.updateSubtitleBackgroundAlpha(alpha) })
                }
                SettingsAction.ToggleSubtitleOutline -> {
                    val next = !_uiState.value.subtitleOutlineEnabled
                    _uiState.update { it.copy(subtitleOutlineEnabled = next) }
                    savePreference(persist = { preferencesRepository.updateSubtitleOutlineEnabled(next) })
                }
                SettingsAction.ToggleAiSubtitleAuto -> {
                    val next = !_uiState.value.aiSubtitleAuto
                    _uiState.value = _uiState.value.copy(aiSubtitleAuto = next)
                    savePreference(persist = { preferencesRepository.updateAiSubtitleAuto(next) })
                }
                is SettingsAction.ChangePlaybackSpeed -> {
                    // Speed is clamped into 0.5..2.0, so 3.0 becomes 2.0.
                    val playbackSpeed = action.speed.coerceIn(0.5f, 2.0f)
                    _uiState.value = _uiState.value.copy(playbackSpeed = playbackSpeed)
                    savePreference(persist = { preferencesRepository.updatePlaybackSpeed(playbackSpeed) })
                }
                SettingsAction.ToggleRememberPlaybackSpeed -> togglePreference(_uiState.value.rememberPlaybackSpeed, { value -> _uiState.update { it.copy(rememberPlaybackSpeed = value) } }, preferencesRepository::updateRememberPlaybackSpeed)
                is SettingsAction.ChangeRemoteSeekSeconds -> {
                    // Seek steps must be one of 5, 10, 15 or 30 seconds; 20, for example, becomes
                    // 10.
                    val seconds = action.seconds.takeIf { it in setOf(5, 10, 15, 30) } ?: 10
                    _uiState.update { it.copy(remoteSeekSeconds = seconds) }
                    savePreference(persist = { preferencesRepository.updateRemoteSeekSeconds(seconds) })
                }
                is SettingsAction.ChangeTouchSeekSeconds -> {
                    val seconds = action.seconds.takeIf { it in setOf(5, 10, 15, 30) } ?: 10
                    _uiState.update { it.copy(touchSeekSeconds = seconds) }
                    savePreference(persist = { preferencesRepository.updateTouchSeekSeconds(seconds) })
                }
                is SettingsAction.ChangeControlsHideSeconds -> {
                    // The hide delay allows only 5, 10 or 15 seconds, and its fallback is 15, not
                    // 10 as for the seek steps.
                    val seconds = action.seconds.takeIf { it in setOf(5, 10, 15) } ?: 15
                    _uiState.update { it.copy(controlsHideSeconds = seconds) }
                    savePreference(persist = { preferencesRepository.updateControlsHideSeconds(seconds) })
                }
                SettingsAction.ToggleShowPageButtons -> togglePreference(_uiState.value.showPageButtons, { value -> _uiState.update { it.copy(showPageButtons = value) } }, preferencesRepository::updateShowPageButtons)
                SettingsAction.ToggleShowSeekButtons -> togglePreference(_uiState.value.showSeekButtons, { value -> _uiState.update { it.copy(showSeekButtons = value) } }, preferencesRepository::updateShowSeekButtons)
                SettingsAction.ToggleShowDanmakuButton -> togglePreference(_uiState.value.showDanmakuButton, { value -> _uiState.update { it.copy(showDanmakuButton = value) } }, preferencesRepository::updateShowDanmakuButton)
                SettingsAction.ToggleShowBottomProgress -> togglePreference(_uiState.value.showBottomProgress, { value -> _uiState.update { it.copy(showBottomProgress = value) } }, preferencesRepository::updateShowBottomProgress)
                SettingsAction.ToggleAutoReconnectLive -> {
                    val next = !_uiState.value.autoReconnectLive
                    _uiState.update { it.copy(autoReconnectLive = next) }
                    savePreference(persist = { preferencesRepository.updateAutoReconnectLive(next) })
                }
                is SettingsAction.ChangeLiveDefaultQuality -> {
                    // Membership in `LIVE_QUALITY_PRESETS` is checked; a value not in the set is
                    // stored as 0.
                    val quality = action.qn.takeIf { it in LIVE_QUALITY_PRESETS } ?: 0
                    _uiState.update { it.copy(liveDefaultQuality = quality) }
                    savePreference(persist = { preferencesRepository.updateLiveDefaultQuality(quality) })
                }
                is SettingsAction.ChangeLiveDefaultLineIndex -> {
                    // The line index is clamped into 0..4, so 7 becomes 4 and -1 becomes 0.
                    val index = action.index.coerceIn(0, 4)
                    _uiState.update { it.copy(liveDefaultLineIndex = index) }
                    savePreference(persist = { preferencesRepository.updateLiveDefaultLineIndex(index) })
                }
                is SettingsAction.ChangeLiveAspectRatio -> {
                    _uiState.update { it.copy(liveAspectRatio = action.ratio) }
                    savePreference(persist = { preferencesRepository.updateLiveAspectRatio(action.ratio) })
                }
                is SettingsAction.ToggleDoubleTapToSeek -> {
                    val next = !_uiState.value.doubleTapToSeekEnabled
                    _uiState.update { it.copy(doubleTapToSeekEnabled = next) }
                    savePreference(persist = { preferencesRepository.updateDoubleTapToSeekEnabled(next) })
                }
                is SettingsAction.ToggleContinuousFastForward -> {
                    val next = !_uiState.value.continuousFastForward
                    _uiState.update { it.copy(continuousFastForward = next) }
                    savePreference(persist = { preferencesRepository.updateContinuousFastForward(next) })
                }
                SettingsAction.ToggleConfirmPlaybackExit -> togglePreference(_uiState.value.confirmPlaybackExit, { value -> _uiState.update { it.copy(confirmPlaybackExit = value) } }, preferencesRepository::updateConfirmPlaybackExit)
                SettingsAction.ToggleSimpleKeyMode -> togglePreference(_uiState.value.simpleKeyMode, { value -> _uiState.update { it.copy(simpleKeyMode = value) } }, preferencesRepository::updateSimpleKeyMode)
                is SettingsAction.ToggleResumePlayback -> {
                    val next = !_uiState.value.resumePlayback
                    _uiState.value = _uiState.value.copy(resumePlayback = next)
                    savePreference(persist = { preferencesRepository.updateResumePlayback(next) })
                }
                is SettingsAction.SwitchAccount -> switchAccount(action.userId)
                is SettingsAction.Logout -> logout()
                is SettingsAction.ChangeCacheCategory -> _uiState.update { it.copy(cacheCategory = action.category, cacheStatus = "") }
                is SettingsAction.ClearCache -> clearCache(_uiState.value.cacheCategory)
                // Not in the always-run list, so an import can only be confirmed when preferences
                // are loaded, no save or read is running and no error is shown.
                SettingsAction.ConfirmSettingsImport -> applySettingsImport()
                SettingsAction.CancelSettingsImport -> {
                    // Stops a preview still being prepared, so it cannot bring the dialog back
                    // after the user cancelled.
                    importPreviewJob?.cancel()
                    _uiState.update { it.copy(settingsImportPreview = null) }
                }
                SettingsAction.DismissStatus -> _uiState.update { it.copy(statusMessage = null) }
                // A retry during a save is dropped, because restarting the reader would make
                // `acceptPreferences` compete with the save's read-back.
                SettingsAction.RetryPreferences -> if (!_uiState.value.preferencesSaving) readPreferences()
            }
        }
    }

    /**
     * Writes the whole previewed preference set in one step and clears the preview only once the
     * read-back confirms it.
     */
    private fun applySettingsImport() {
        // A no-op when no preview is present, for example after a cancel.
        val preview = _uiState.value.settingsImportPreview ?: return
        // `expected` is the current screen with every preference field replaced by the preview. It
        // is passed explicitly because this path does not update the state first, so the default
        // would still hold the old values.
        savePreference(
            expected = _uiState.value.withPreferences(preview.preferences),
            matches = { it == preview.preferences },
            onConfirmed = {
                _uiState.update {
                    // Runs only on confirmation, so the preview stays visible after a failed or
                    // mismatched import and can be confirmed again.
                    it.copy(
                        settingsImportPreview = null,
                        statusMessage = "已导入 ${preview.changedFields.size} 组设备设置",
                    )
                }
            },
        ) { preferencesRepository.replacePreferences(preview.preferences) }
    }

    /**
     * Runs the cleanup off the main thread and reports a one-line summary in `statusMessage`; a
     * progress text is shown first.
     */
    private fun clearCache(category: CacheCategory) {
        viewModelScope.launch {
            _uiState.update { it.copy(statusMessage = "正在清除...") }
            try {
                val result =
                    withContext(Dispatchers.IO) { ClearCacheWork(category, this@SettingsViewModel).execute() }
                // Zero entries means there was nothing to clear, which is reported instead of a
                // before/after size line.
                val summary =
                    if (result.entries == 0) {
                        // The media category gets its own message in the empty case; every other
                        // category reports that no cache of its label exists.
                        if (category == CacheCategory.MEDIA) {
                            "当前版本未启用媒体文件缓存"
                        } else {
                            "暂无${category.label}缓存"
                        }
                    } else {
                        // All three sizes go through `formatBytes`, which truncates. For example,
                        // 1,572,864 bytes before and 0 after reads 1 MB, 0 B and 1 MB released.
                        buildString {
                            append("清理前 ${formatBytes(result.bytesBefore)}，清理后 ${formatBytes(result.bytesAfter)}，释放 ${formatBytes(result.bytesReleased)}")
                            // At most three failed paths are listed. With five failures, the first
                            // three are joined and the total of 5 is appended.
                            if (result.failedPaths.isNotEmpty()) {
                                append("，清理失败：")
                                append(result.failedPaths.take(3).joinToString("、"))
                                if (result.failedPaths.size > 3) {
                                    append("等 ${result.failedPaths.size} 项")
                                }
                            }
                        }
                    }
                // The summary replaces the progress text in the same field, so only one status
                // line is shown at a time.
                _uiState.update { it.copy(statusMessage = summary) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of reporting
                // a cache failure.
                throw error
            } catch (error: Exception) {
                // Any other error gives a generic message, because part of the cleanup may already
                // have happened.
                _uiState.update {
                    it.copy(
                        statusMessage = "缓存访问失败，清理结果可能不完整；请检查存储后重试",
                    )
                }
            }
        }
    }

    /**
     * Clears the session through the repository; the screen's logged-in fields are expected to
     * change through the session flow collected in `init`.
     */
    private fun logout() {
        // Ignores repeated presses while a logout is running and presses when no one is logged in.
        if (_uiState.value.isLoggingOut || !_uiState.value.isLoggedIn) return
        // The busy flag is set before launching, so a second call arriving before the coroutine
        // starts is still rejected by the guard.
        _uiState.update { it.copy(isLoggingOut = true, statusMessage = null) }
        viewModelScope.launch {
            try {
                // Only failures are reported here; success shows no message of its own.
                sessionRepository.logout()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update { it.copy(statusMessage = "退出登录失败，请重试") }
            } finally {
                // `finally` clears the flag on success, failure and cancellation alike, so the
                // button cannot stay disabled.
                _uiState.update { it.copy(isLoggingOut = false) }
            }
        }
    }

    /**
     * Switches to a saved account by id, unless a switch is already running or the id is the
     * current user's.
     */
    private fun switchAccount(userId: String) {
        // Comparing with the current `userId` skips a switch to the account already in use, so
        // nothing is launched.
        if (!_uiState.value.isSwitchingAccount && _uiState.value.userId != userId) {
            _uiState.update {
                it.copy(
                    isSwitchingAccount = true,
                    statusMessage = null
                )
            }
            viewModelScope.launch {
                try {
                    // The success message is set only after the repository call returns without
                    // throwing.
                    sessionRepository.switchAccount(userId)
                    _uiState.update {
                        it.copy(statusMessage = "已切换账号")
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The failure text tells the user the previous account is back; this relies on
                    // `switchAccount` in the repository restoring it on failure.
                    _uiState.update {
                        it.copy(statusMessage = "账号切换失败，原账号已恢复；请重新登录后重试")
                    }
                } finally {
                    // Always clears the busy flag, as in `logout`.
                    _uiState.update {
                        it.copy(isSwitchingAccount = false)
                    }
                }
            }
        }
    }

    /**
     * Loads the first preference snapshot with a timeout, then keeps following the store for as
     * long as the job lives.
     */
    private fun readPreferences() {
        // Cancels an earlier reader, so a retry never leaves two collectors feeding
        // `acceptPreferences`.
        preferenceReadJob?.cancel()
        // Clearing `preferencesError` here is required: `acceptPreferences` drops every snapshot
        // while an error is set, so without this a retry could never load anything.
        _uiState.update {
            it.copy(
                preferencesReading = true,
                preferencesError = null
            )
        }
        // The job is kept so a later retry can cancel it. The `collect` below never ends by
        // itself, so the job stays active until cancelled.
        preferenceReadJob = viewModelScope.launch {
            try {
                // A null result means 15 seconds passed without an initial snapshot.
                val preferences = withTimeoutOrNull(15_000L) {
                    ReadInitialPreferences(this@SettingsViewModel)()
                }
                // On timeout the reading flag is cleared and an error is set, which blocks
                // preference actions in `dispatch` until a retry.
                if (preferences == null) {
                    _uiState.update {
                        it.copy(
                            preferencesReading = false,
                            preferencesError = "设置读取超时，请重新核实"
                        )
                    }
                    return@launch
                }
                // The first snapshot is accepted before collecting, so the screen is filled even
                // if the flow's first emission is the same value.
                acceptPreferences(preferences)
                // Every later store emission goes through the same gate, so while a save is
                // running or an error is shown, outside changes are not applied to the screen.
                preferencesRepository.preferences.collect(::acceptPreferences)
            } catch (error: CancellationException) {
                // Cancellation from a retry or from clearing the view model is rethrown, so it is
                // not reported as a read error.
                throw error
            } catch (error: Exception) {
                // The error blocks further saves until the user retries, because
                // `acceptPreferences` and `dispatch` both refuse to proceed while it is set.
                _uiState.update {
                    it.copy(
                        preferencesReading = false,
                        preferencesError = "设置读取失败，请重新核实"
                    )
                }
            }
        }
    }

    /**
     * Accepts a store snapshot as the new baseline and shows it. It is internal so helper classes
     * given this view model can call it.
     */
    internal fun acceptPreferences(preferences: UserPreferences) {
        val state = _uiState.value
        // While saving, the save's own read-back decides the baseline; while an error is shown,
        // the screen keeps its values until a retry clears the error.
        if (state.preferencesSaving || state.preferencesError != null) return
        // The baseline is updated before the state, so any code that sees `preferencesLoaded` true
        // also finds a non-null `confirmedPreferences`.
        confirmedPreferences = preferences
        // `withPreferences` replaces only preference fields, so session, cache and dialog fields
        // survive each emission.
        _uiState.update {
            it.withPreferences(preferences).copy(
                preferencesLoaded = true,
                preferencesReading = false
            )
        }
    }

    /**
     * Writes one change and checks it by reading back. `expected` is the full screen state the
     * write should produce, `matches` decides whether a stored snapshot fits it, `onConfirmed`
     * runs only on a confirmed write, and `persist` performs the actual write. The defaults are
     * evaluated at call time, so the default `expected` is the state just updated by the caller,
     * and the default `matches` compares every preference field of a stored snapshot with it.
     */
    private fun savePreference(
        expected: SettingsUiState = _uiState.value,
        matches: (UserPreferences) -> Boolean = { persisted ->
            expected.withPreferences(persisted) == expected
        },
        onConfirmed: () -> Unit = {},
        persist: suspend () -> Unit
    ) {
        // Returns at once; the work runs in `viewModelScope` and waits for earlier saves through
        // the mutex.
        viewModelScope.launch {
            // Under the lock, the state and baseline are read fresh, because an earlier save may
            // have changed both while this one waited.
            preferenceSaveMutex.withLock {
                // A snapshot of the current state; the early returns below write their error into
                // a copy of it.
                val state = _uiState.value
                // A save arriving while the reader is busy is refused with an error rather than
                // queued, so it cannot be based on a baseline about to be replaced.
                if (state.preferencesReading) {
                    _uiState.value = state.copy(preferencesError = "设置正在读取，请重新核实")
                    return@launch
                }
                // Saves are only allowed against a confirmed baseline, because
                // `withoutPreferences` needs it for the fields the screen does not hold.
                val base = confirmedPreferences
                if (base == null) {
                    _uiState.value = state.copy(
                        preferencesError = "设置未完成核实，请重新核实后再修改"
                    )
                    return@launch
                }
                // Rebuilds the shown state from the stored form of `expected`, so labels and
                // values on screen are exactly what the store will hold.
                val changedState = state.withPreferences(expected.withoutPreferences(base))
                // `changed` is the complete preference set the write should leave in the store;
                // the cancellation path compares it exactly.
                val changed = expected.withoutPreferences(base)
                // Setting `preferencesSaving` makes `dispatch` refuse further preference actions
                // and makes `acceptPreferences` ignore store emissions until this save settles.
                _uiState.value = changedState.copy(
                    preferencesSaving = true,
                    preferencesError = null
                )
                try {
                    // After the write, the store's current value is read back instead of trusting
                    // that `persist` returning means the change is stored.
                    persist()
                    // Confirm the write by reading the persisted preferences back.
                    var stored: UserPreferences? = null
                    // The read-back and `matches` run inside `runCatching`, so a read error
                    // becomes a failed `Result` instead of jumping to the catch blocks below,
                    // while a timeout leaves null.
                    val readbackResult = withTimeoutOrNull(15_000L) {
                        runCatching {
                            matches(preferencesRepository.preferences.first().also { stored = it })
                        }
                    }
                    when {
                        // Timeout: the change may or may not be stored, so the error asks the user
                        // to retry, which reloads the screen from the store.
                        readbackResult == null -> {
                            _uiState.update {
                                it.copy(
                                    preferencesSaving = false,
                                    preferencesError = "设置保存超时，请重新核实"
                                )
                            }
                        }
                        // A successful read whose values match the screen: the write is confirmed.
                        readbackResult.isSuccess && readbackResult.getOrThrow() -> {
                            // The store's own emission of this write came while saving and was
                            // skipped, so the read-back becomes the confirmed baseline here.
                            confirmedPreferences = stored
                            _uiState.update {
                                it.copy(
                                    preferencesSaving = false,
                                    preferencesError = null
                                )
                            }
                            onConfirmed()
                        }
                        // The read worked but the stored values differ from the screen, for
                        // example after a concurrent change elsewhere; the status line is cleared
                        // so no success message stays next to the error.
                        readbackResult.isSuccess -> {
                            _uiState.update {
                                it.copy(
                                    preferencesSaving = false,
                                    statusMessage = null,
                                    preferencesError = "设置保存结果与当前页面不一致，请重新核实"
                                )
                            }
                        }
                        else -> {
                            // The read-back itself threw; the outcome of the write is unknown.
                            _uiState.update {
                                it.copy(
                                    preferencesSaving = false,
                                    preferencesError = "设置保存读取失败，请重新核实"
                                )
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    // On cancellation, first check whether the store already holds exactly the
                    // intended preferences; if it does, the save is treated as done and the
                    // cancellation is rethrown.
                    if (preferencesRepository.confirmCancelledWrite(changed)) {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = null
                            )
                        }
                        onConfirmed()
                        throw error
                    }
                    // Otherwise a second check with the caller's `matches` runs under
                    // `NonCancellable`, because the surrounding coroutine is already cancelled and
                    // a plain suspending read would fail at once.
                    val readback = runCatching {
                        withContext(NonCancellable) {
                            withTimeoutOrNull(15_000L) {
                                matches(preferencesRepository.preferences.first())
                            } ?: false
                        }
                    }.getOrDefault(false)
                    // If the store turned out to match, the write landed before the cancellation
                    // and is confirmed; otherwise the save is marked as interrupted.
                    if (readback) {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = null
                            )
                        }
                        onConfirmed()
                    } else {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = "设置保存已中断，请重新核实"
                            )
                        }
                    }
                    // Rethrown in both cases so the coroutine still ends as cancelled after the
                    // state was settled.
                    throw error
                } catch (error: Exception) {
                    // A failed `persist` may still have written the data, so the store is read
                    // again before the save is reported as failed.
                    val readback = runCatching {
                        withTimeoutOrNull(15_000L) {
                            matches(preferencesRepository.preferences.first())
                        } ?: false
                    }.getOrDefault(false)
                    if (readback) {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = null
                            )
                        }
                        onConfirmed()
                    } else {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = "设置保存失败，请重新核实"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared toggle path: flips `current`, shows the new value and saves it. `updateState` runs
     * before `savePreference` so the default `expected` already includes the flipped value.
     */
    private fun togglePreference(
        current: Boolean,
        updateState: (Boolean) -> Unit,
        persist: suspend (Boolean) -> Unit
    ) {
        // The value is computed once and the same boolean goes to the screen and to the store.
        val next = !current
        updateState(next)
        savePreference(
            persist = { persist(next) }
        )
    }

    /**
     * Maps a quality label to the code stored in preferences. Any label not listed, including
     * "1080P", gives 80, which `withPreferences` shows as "1080P" again.
     */
    private fun qnOf(label: String): Int = when (label) {
        "自动" -> 0
        "480P" -> 32
        "720P" -> 64
        "1080P 高码率" -> 112
        "4K" -> 120
        else -> 80
    }

    private fun labelOf(qn: Int): String = when (qn) {
        0 -> "自动"
        32 -> "480P"
        64 -> "720P"
        112 -> "1080P 高码率"
        120 -> "4K"
        else -> "1080P"
    }

    /**
     * Maps a subtitle language label to its stored code; any label not listed gives "zh-Hans".
     */
    private fun langCodeOf(label: String): String = when (label) {
        "日文" -> "ja-JP"
        "英文" -> "en-US"
        "关闭" -> "off"
        "不选择" -> ""
        else -> "zh-Hans"
    }

    private fun langLabelOf(code: String): String = when (code) {
        "ja", "ja-JP" -> "日文"
        "en", "en-US" -> "英文"
        else -> "中文"
    }

    /**
     * Maps a play-mode label to its stored code; any label not listed gives "SEQUENCE".
     */
    private fun modeCodeOf(label: String): String = when (label) {
        "列表循环" -> "LOOP_LIST"
        "单集循环" -> "LOOP_SINGLE"
        else -> "SEQUENCE"
    }

    /**
     * Accepts null and unknown codes and returns the sequence label for both, so the shown mode is
     * never empty.
     */
    private fun modeLabelOf(code: String?): String = when (code) {
        "LOOP_LIST" -> "列表循环"
        "LOOP_SINGLE" -> "单集循环"
        else -> "顺序播放"
    }

    /**
     * The preferences this screen state stands for, on top of base for the fields the screen does
     * not hold. A label field keeps base's stored code while it still shows the same label, so a
     * code the labels do not list is not rewritten.
     */
    private fun SettingsUiState.withoutPreferences(base: UserPreferences): UserPreferences {
        // `shown` is the label each code in base would get on screen. Comparing it with this
        // state's label tells whether the user changed that label field since base was accepted.
        val shown = withPreferences(base)
        // Starting from `base.copy` keeps any preference field that the screen does not hold. For
        // example, if base stores quality 16, it shows as "1080P"; while the screen still shows
        // "1080P", 16 is kept instead of being rewritten to `qnOf("1080P")`, which is 80.
        return base.copy(
            defaultStartPage = defaultStartPage,
            uiTextSize = uiTextSize,
            videoCardSize = videoCardSize,
            imageQuality = imageQuality,
            imageCacheLimitMb = imageCacheLimitMb,
            fullscreenApp = fullscreenApp,
            videoCardOpenMode = videoCardOpenMode,
            navigationOrder = navigationOrder,
            themeMode = themeMode,
            showCardViewCount = showCardViewCount,
            showCardDuration = showCardDuration,
            showCardPublishDate = showCardPublishDate,
            defaultQuality = if (shown.defaultQuality == defaultQuality) base.defaultQuality else qnOf(defaultQuality),
            codecPreference = codecPreference,
            audioTrackPreference = audioTrackPreference,
            audioLevelingMode = audioLevelingMode,
            defaultCoinNumber = defaultCoinNumber,
            defaultPlayMode = if (shown.defaultPlayMode == defaultPlayMode) base.defaultPlayMode else modeCodeOf(defaultPlayMode),
            playbackEndAction = playbackEndAction,
            danmakuEnabled = danmakuEnabled,
            danmakuOpacity = danmakuOpacity,
            danmakuDensity = danmakuDensity,
            danmakuScreenAreaPercent = danmakuScreenAreaPercent,
            danmakuLowPowerMode = danmakuLowPowerMode,
            danmakuScrollEnabled = danmakuScrollEnabled,
            danmakuTopEnabled = danmakuTopEnabled,
            danmakuBottomEnabled = danmakuBottomEnabled,
            danmakuColorEnabled = danmakuColorEnabled,
            danmakuSmartFilterLevel = danmakuSmartFilterLevel,
            danmakuExactBlockedWords = danmakuExactBlockedWords,
            danmakuContainsBlockedWords = danmakuContainsBlockedWords,
            danmakuSizeScale = danmakuSizeScale,
            danmakuSpeedScale = danmakuSpeedScale,
            videoAspectRatio = videoAspectRatio,
            videoScaleMode = videoScaleMode,
            subtitleMode = subtitleMode,
            subtitleFontSize = subtitleFontSize,
            subtitleBackgroundAlpha = subtitleBackgroundAlpha,
            subtitleOutlineEnabled = subtitleOutlineEnabled,
            subtitleLanguage = if (shown.subtitleLanguage == subtitleLanguage) base.subtitleLanguage else langCodeOf(subtitleLanguage),
            subtitleSecondaryLanguage = if (shown.subtitleSecondaryLanguage == subtitleSecondaryLanguage) {
                base.subtitleSecondaryLanguage
            } else {
                langCodeOf(subtitleSecondaryLanguage)
            },
            aiSubtitleAuto = aiSubtitleAuto,
            playbackSpeed = playbackSpeed,
            rememberPlaybackSpeed = rememberPlaybackSpeed,
            remoteSeekSeconds = remoteSeekSeconds,
            touchSeekSeconds = touchSeekSeconds,
            controlsHideSeconds = controlsHideSeconds,
            showPageButtons = showPageButtons,
            showSeekButtons = showSeekButtons,
            showDanmakuButton = showDanmakuButton,
            showBottomProgress = showBottomProgress,
            autoReconnectLive = autoReconnectLive,
            liveDefaultQuality = liveDefaultQuality,
            liveDefaultLineIndex = liveDefaultLineIndex,
            liveAspectRatio = liveAspectRatio,
            doubleTapToSeekEnabled = doubleTapToSeekEnabled,
            continuousFastForward = continuousFastForward,
            confirmPlaybackExit = confirmPlaybackExit,
            simpleKeyMode = simpleKeyMode,
            resumePlayback = resumePlayback,
        )
    }

    /**
     * After a write was cancelled: whether the store already holds exactly changed. The read runs
     * outside the cancellation and waits 15 s at most; a timeout or a failed read counts as no.
     */
    private suspend fun UserPreferencesStore.confirmCancelledWrite(changed: UserPreferences): Boolean =
        runCatching {
            // `NonCancellable` lets this read run even though the caller is in a cancelled
            // coroutine; `runCatching` turns any read error into false.
            withContext(NonCancellable) {
                withTimeoutOrNull(15_000L) { preferences.first() == changed } ?: false
            }
        }.getOrDefault(false)
}

/**
 * Copies every preference field into the state, turning stored codes into labels for quality, play
 * mode and both subtitle languages; fields that are not preferences, such as session, cache and
 * dialog fields, are kept from the receiver.
 */
internal fun SettingsUiState.withPreferences(prefs: UserPreferences): SettingsUiState =
    copy(
        defaultStartPage = prefs.defaultStartPage,
        uiTextSize = prefs.uiTextSize,
        videoCardSize = prefs.videoCardSize,
        imageQuality = prefs.imageQuality,
        imageCacheLimitMb = prefs.imageCacheLimitMb,
        fullscreenApp = prefs.fullscreenApp,
        videoCardOpenMode = prefs.videoCardOpenMode,
        navigationOrder = prefs.navigationOrder,
        themeMode = prefs.themeMode,
        showCardViewCount = prefs.showCardViewCount,
        showCardDuration = prefs.showCardDuration,
        showCardPublishDate = prefs.showCardPublishDate,
        defaultQuality = when (prefs.defaultQuality) {
            // Codes 80 and any unlisted code both show as "1080P", which is why
            // `withoutPreferences` keeps base's code while the label is unchanged.
            0 -> "自动"
            120 -> "4K"
            112 -> "1080P 高码率"
            80 -> "1080P"
            64 -> "720P"
            32 -> "480P"
            else -> "1080P"
        },
        codecPreference = prefs.codecPreference,
        audioTrackPreference = prefs.audioTrackPreference,
        audioLevelingMode = prefs.audioLevelingMode,
        defaultCoinNumber = prefs.defaultCoinNumber,
        defaultPlayMode = when (prefs.defaultPlayMode) {
            "LOOP_SINGLE" -> "单集循环"
            "LOOP_LIST" -> "列表循环"
            else -> "顺序播放"
        },
        playbackEndAction = prefs.playbackEndAction,
        danmakuEnabled = prefs.danmakuEnabled,
        danmakuOpacity = prefs.danmakuOpacity,
        danmakuDensity = prefs.danmakuDensity,
        danmakuScreenAreaPercent = prefs.danmakuScreenAreaPercent,
        danmakuLowPowerMode = prefs.danmakuLowPowerMode,
        danmakuScrollEnabled = prefs.danmakuScrollEnabled,
        danmakuTopEnabled = prefs.danmakuTopEnabled,
        danmakuBottomEnabled = prefs.danmakuBottomEnabled,
        danmakuColorEnabled = prefs.danmakuColorEnabled,
        danmakuSmartFilterLevel = prefs.danmakuSmartFilterLevel,
        danmakuExactBlockedWords = prefs.danmakuExactBlockedWords,
        danmakuContainsBlockedWords = prefs.danmakuContainsBlockedWords,
        danmakuSizeScale = prefs.danmakuSizeScale,
        danmakuSpeedScale = prefs.danmakuSpeedScale,
        videoAspectRatio = prefs.videoAspectRatio,
        videoScaleMode = prefs.videoScaleMode,
        subtitleMode = prefs.subtitleMode,
        subtitleFontSize = prefs.subtitleFontSize,
        subtitleBackgroundAlpha = prefs.subtitleBackgroundAlpha,
        subtitleOutlineEnabled = prefs.subtitleOutlineEnabled,
        subtitleLanguage = when (prefs.subtitleLanguage) {
            "en", "en-US" -> "英文"
            "ja", "ja-JP" -> "日文"
            else -> "中文"
        },
        subtitleSecondaryLanguage = when (prefs.subtitleSecondaryLanguage) {
            "zh-Hans", "zh", "off" -> "中文"
            "en", "en-US" -> "英文"
            "ja", "ja-JP" -> "日文"
            else -> "不选择"
        },
        aiSubtitleAuto = prefs.aiSubtitleAuto,
        playbackSpeed = prefs.playbackSpeed,
        rememberPlaybackSpeed = prefs.rememberPlaybackSpeed,
        remoteSeekSeconds = prefs.remoteSeekSeconds,
        touchSeekSeconds = prefs.touchSeekSeconds,
        controlsHideSeconds = prefs.controlsHideSeconds,
        showPageButtons = prefs.showPageButtons,
        showSeekButtons = prefs.showSeekButtons,
        showDanmakuButton = prefs.showDanmakuButton,
        showBottomProgress = prefs.showBottomProgress,
        autoReconnectLive = prefs.autoReconnectLive,
        liveDefaultQuality = prefs.liveDefaultQuality,
        liveDefaultLineIndex = prefs.liveDefaultLineIndex,
        liveAspectRatio = prefs.liveAspectRatio,
        doubleTapToSeekEnabled = prefs.doubleTapToSeekEnabled,
        continuousFastForward = prefs.continuousFastForward,
        confirmPlaybackExit = prefs.confirmPlaybackExit,
        simpleKeyMode = prefs.simpleKeyMode,
        resumePlayback = prefs.resumePlayback,
    )

/**
 * Formats a byte count with integer division, so the result is truncated: 2047 bytes reads 1 KB
 * and 1,572,864 reads 1 MB.
 */
internal fun formatBytes(bytes: Long): String {
    // Negative counts, such as a negative released size, are shown as zero.
    if (bytes < 0L) return "0 B"
    return when {
        // The MB test comes first; otherwise every value of at least 1 KB would be shown in KB.
        bytes >= 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
        bytes >= 1024 -> "${bytes / 1024} KB"
        else -> "$bytes B"
    }
}

/**
 * Allowed live default quality values; `dispatch` replaces any value outside this set with 0.
 */
internal val LIVE_QUALITY_PRESETS = setOf(0, 20000, 15000, 400, 250, 150)

/**
 * Allowed danmaku screen-area percentages; `dispatch` replaces any value outside this set with 50.
 */
internal val DANMAKU_SCREEN_AREA_OPTIONS = setOf(12, 25, 50, 75, 100)
