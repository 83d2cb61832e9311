package com.example.bilitv.feature.settings

import androidx.lifecycle.ViewModel
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.model.DanmakuKeywordRules
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the settings screen state, applies each change to the screen at once and then writes it to
 * the preferences store.
 */
class SettingsViewModel(
    private val preferencesRepository: UserPreferencesStore,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SettingsUiState())
    /**
     * Preferences the reset preview is built from; a reset needs this to be set before it is
     * confirmed.
     */
    private var confirmedPreferences: UserPreferences? = null
    /**
     * Kept so an import preview can be cancelled when the user cancels the import.
     */
    private var importPreviewJob: Job? = null

    // Routes each settings action to a state update and a stored preference change.
    fun dispatch(action: SettingsAction) {
        // Account, cache, status and reset-dialog actions always run; the rest only once preferences are loaded and idle.
        if (action is SettingsAction.SwitchAccount || action == SettingsAction.Logout || action is SettingsAction.ChangeCacheCategory || action == SettingsAction.ClearCache || action == SettingsAction.CancelSettingsImport || action == SettingsAction.DismissStatus || action == SettingsAction.RetryPreferences || action is SettingsAction.ChangePreferenceResetScope || action == SettingsAction.RequestPreferenceReset || action == SettingsAction.CancelPreferenceReset || !_uiState.value.preferencesSaving && !_uiState.value.preferencesReading && _uiState.value.preferencesLoaded && _uiState.value.preferencesError == null) {
            // Operator precedence means the loaded-and-idle check applies only to actions missing
            // from the always-run list.
            when (action) {
                is SettingsAction.ChangeDefaultStartPage -> {
                    // The screen state changes first and the store write follows, so the screen
                    // shows the new choice before saving finishes.
                    _uiState.update { it.copy(defaultStartPage = action.page) }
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
                    _uiState.update { it.copy(customNavigationOrder = action.order) }
                    savePreference(persist = { preferencesRepository.updateNavigationOrder(action.order) })
                }
                is SettingsAction.ChangeThemeMode -> {
                    _uiState.update { it.copy(themeMode = action.mode) }
                    savePreference(persist = { preferencesRepository.updateThemeMode(action.mode) })
                }
                SettingsAction.ToggleCardViewCount -> {
                    // The new value is computed once and captured, so the stored value always
                    // equals the one put on screen.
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
                is SettingsAction.RequestPreferenceReset -> _uiState.update { it.copy(showPreferenceResetDialog = true) }
                SettingsAction.CancelPreferenceReset -> _uiState.update { it.copy(showPreferenceResetDialog = false) }
                is SettingsAction.ConfirmPreferenceReset -> {
                    // The scope is read before the dialog state changes, so the save uses the
                    // scope that was selected when the reset was confirmed.
                    val scope = _uiState.value.preferenceResetScope
                    // The dialog closes before the save starts, so it does not stay open while the
                    // reset is being written.
                    _uiState.update { it.copy(showPreferenceResetDialog = false) }
                    // The reset target is built from confirmedPreferences rather than the screen
                    // state, so unsaved edits on screen are not carried into the reset; the
                    // predicate then matches only preferences equal to that preview.
                    val preferences = confirmedPreferences!!.resetPreview(scope)
                    savePreference(
                        state = _uiState.value.withPreferences(preferences),
                        function = { it == preferences },
                        persist = { preferencesRepository.resetPreferences(scope) },
                    )
                }
                is SettingsAction.ChangeQuality -> {
                    _uiState.value = _uiState.value.copy(defaultQuality = action.quality)
                    // The screen keeps the quality as chosen, while storage receives the code from
                    // qnOf.
                    savePreference(persist = { preferencesRepository.updateDefaultQuality(qnOf(action.quality)) })
                }
                is SettingsAction.ChangeCodecPreference -> {
                    _uiState.value = _uiState.value.copy(defaultCodec = action.codec)
                    savePreference(persist = { preferencesRepository.updateCodecPreference(action.codec) })
                }
                is SettingsAction.ChangeAudioTrackPreference -> {
                    _uiState.update { it.copy(defaultAudioTrack = action.preference) }
                    savePreference(persist = { preferencesRepository.updateAudioTrackPreference(action.preference) })
                }
                is SettingsAction.ChangeAudioLevelingMode -> {
                    _uiState.update { it.copy(audioLevelingMode = action.mode) }
                    savePreference(persist = { preferencesRepository.updateAudioLevelingMode(action.mode) })
                }
                is SettingsAction.ChangeDefaultCoinNumber -> {
                    // Any coin count outside 1..2 falls back to 1, for example 0 or 3 becomes 1.
                    val number = action.number.takeIf { it in 1..2 } ?: 1
                    _uiState.update { it.copy(defaultCoinNumber = number) }
                    savePreference(persist = { preferencesRepository.updateDefaultCoinNumber(number) })
                }
                is SettingsAction.ChangeDefaultPlayMode -> {
                    // The label is turned into a mode code and then back into a label, so the
                    // screen shows the label that matches the stored code.
                    val mode = modeCodeOf(action.label)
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
                    // Opacity is clamped to 0.2..1, for example 0.05 becomes 0.2 and 1.5 becomes
                    // 1.
                    val opacity = action.value.coerceIn(0.2f, 1f)
                    _uiState.value = _uiState.value.copy(danmakuOpacity = opacity)
                    savePreference(persist = { preferencesRepository.updateDanmakuOpacity(opacity) })
                }
                is SettingsAction.ChangeDanmakuDensity -> {
                    _uiState.value = _uiState.value.copy(danmakuDensity = action.value)
                    savePreference(persist = { preferencesRepository.updateDanmakuDensity(action.value) })
                }
                is SettingsAction.ChangeDanmakuScreenArea -> {
                    // Only listed area options are kept; any other percent falls back to 50.
                    val percent = action.percent.takeIf { it in DANMAKU_SCREEN_AREA_OPTIONS } ?: 50
                    _uiState.update { it.copy(danmakuScreenAreaPercent = percent) }
                    savePreference(persist = { preferencesRepository.updateDanmakuScreenArea(percent) })
                }
                // The current value is passed in; the helper receives a setter for the screen
                // state and the store function for the flipped value.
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
                    // Words are normalized once, so the list shown on screen and the list stored
                    // are the same value.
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
                    // Size scale is clamped to 0.5..2, for example 3 becomes 2.
                    val scale = action.value.coerceIn(0.5f, 2f)
                    _uiState.update { it.copy(danmakuSizeScale = scale) }
                    savePreference(persist = { preferencesRepository.updateDanmakuSizeScale(scale) })
                }
                is SettingsAction.ChangeDanmakuSpeedScale -> {
                    // Speed scale is clamped to 0.5..2, for example 0.1 becomes 0.5.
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
                    _uiState.value = _uiState.value.copy(subtitleLang = action.lang)
                    // The screen keeps the language as chosen, while storage receives the code
                    // from langCodeOf.
                    savePreference(persist = { preferencesRepository.updateSubtitleLanguage(langCodeOf(action.lang)) })
                }
                is SettingsAction.ChangeSubtitleSecondaryLang -> {
                    _uiState.value = _uiState.value.copy(subtitleSecondaryLang = action.lang)
                    savePreference(persist = { preferencesRepository.updateSubtitleSecondaryLanguage(langCodeOf(action.lang)) })
                }
                is SettingsAction.ChangeSubtitleMode -> {
                    _uiState.update { it.copy(subtitleMode = action.mode) }
                    savePreference(persist = { preferencesRepository.updateSubtitleMode(action.mode) })
                }
                is SettingsAction.ChangeSubtitleFontSize -> {
                    // Font size is clamped to 70..180 percent, for example 200 becomes 180.
                    val size = action.percentage.coerceIn(70, 180)
                    _uiState.update { it.copy(subtitleFontSizePercentage = size) }
                    savePreference(persist = { preferencesRepository.updateSubtitleFontSize(size) })
                }
                is SettingsAction.ChangeSubtitleBackgroundAlpha -> {
                    // Background alpha is clamped to 0.2..1, for example 0 becomes 0.2.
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
                    // Playback speed is clamped to 0.5..2.0, for example 3.0 becomes 2.0.
                    val playbackSpeed = action.speed.coerceIn(0.5f, 2.0f)
                    _uiState.value = _uiState.value.copy(playbackSpeed = playbackSpeed)
                    savePreference(persist = { preferencesRepository.updatePlaybackSpeed(playbackSpeed) })
                }
                SettingsAction.ToggleRememberPlaybackSpeed -> togglePreference(_uiState.value.rememberPlaybackSpeed, { value -> _uiState.update { it.copy(rememberPlaybackSpeed = value) } }, preferencesRepository::updateRememberPlaybackSpeed)
                is SettingsAction.ChangeRemoteSeekSeconds -> {
                    // Only 5, 10, 15 or 30 seconds are kept; any other value, for example 7,
                    // becomes 10.
                    val seconds = action.seconds.takeIf { it in setOf(5, 10, 15, 30) } ?: 10
                    _uiState.update { it.copy(remoteSeekSeconds = seconds) }
                    savePreference(persist = { preferencesRepository.updateRemoteSeekSeconds(seconds) })
                }
                is SettingsAction.ChangeTouchSeekSeconds -> {
                    // Same rule as remote seek: a value outside 5, 10, 15 or 30 becomes 10.
                    val seconds = action.seconds.takeIf { it in setOf(5, 10, 15, 30) } ?: 10
                    _uiState.update { it.copy(touchSeekSeconds = seconds) }
                    savePreference(persist = { preferencesRepository.updateTouchSeekSeconds(seconds) })
                }
                is SettingsAction.ChangeControlsHideSeconds -> {
                    // Only 5, 10 or 15 seconds are kept; any other value, for example 30, becomes
                    // 15.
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
                    // A quality code not among the live presets falls back to 0.
                    val quality = action.qn.takeIf { it in LIVE_QUALITY_PRESETS } ?: 0
                    _uiState.update { it.copy(liveDefaultQuality = quality) }
                    savePreference(persist = { preferencesRepository.updateLiveDefaultQuality(quality) })
                }
                is SettingsAction.ChangeLiveDefaultLineIndex -> {
                    // The line index is clamped to 0..4, for example -1 becomes 0 and 9 becomes 4.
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
                is SettingsAction.ChangeCacheCategory -> _uiState.update { it.copy(cacheCategory = action.category, cacheSize = "") }
                is SettingsAction.ClearCache -> clearCache(_uiState.value.cacheCategory)
                // Applying an import is gated, so it runs only once preferences are loaded, idle
                // and error-free.
                SettingsAction.ConfirmSettingsImport -> applySettingsImport()
                SettingsAction.CancelSettingsImport -> {
                    // CancelSettingsImport bypasses the idle gate, so any running preview job is
                    // cancelled and the preview is dropped even while preferences are saving or
                    // loading.
                    importPreviewJob?.cancel()
                    _uiState.update { it.copy(settingsImportPreview = null) }
                }
                // Only the cache message is cleared; other state is left as it is.
                SettingsAction.DismissStatus -> _uiState.update { it.copy(cacheMessage = null) }
                // RetryPreferences bypasses the idle gate, so it checks for an in-flight save
                // itself before reading again.
                SettingsAction.RetryPreferences -> if (!_uiState.value.preferencesSaving) readPreferences()
            }
        }
    }
}
