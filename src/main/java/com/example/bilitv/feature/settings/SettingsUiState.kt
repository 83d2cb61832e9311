/*
 * Holds, in one immutable value, everything the settings screen shows: startup and look, card
 * display, playback, danmaku, subtitles, on-screen controls, live streams, the signed-in account
 * and saved accounts, cache, and the state of reading, saving or importing preferences. As a data
 * class, it compares by value across all fields. Its copy() builds a changed state from an old
 * one, so changing one setting leaves the others as they were. Each field has a default, so
 * SettingsUiState() alone is a complete starting state.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.auth.SavedAccount
import com.example.bilitv.core.model.AppStartPage
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.ImageQuality
import com.example.bilitv.core.model.NavigationOrder
import com.example.bilitv.core.model.PlaybackEndAction
import com.example.bilitv.core.model.PreferenceResetScope
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.UiTextSize
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoCardOpenMode
import com.example.bilitv.core.model.VideoCardSize
import com.example.bilitv.core.model.VideoScaleMode

/**
 * With the defaults, preferencesReading is true and preferencesLoaded is false, so a new instance
 * describes preferences that have not yet been read. The fields defaultQuality, codecPreference,
 * defaultPlayMode, danmakuDensity and the two subtitle languages are plain strings, not enums, so
 * the type does not limit them to a fixed set of values. The nullable fields (userId, userName,
 * statusMessage, settingsImportPreview and preferencesError) default to null. The two blocked-word
 * lists and savedAccounts default to empty lists. Equality compares list contents element by
 * element, so two states with the same words in the same order are equal.
 */
data class SettingsUiState(
    val defaultStartPage: AppStartPage = AppStartPage.HOME,
    val uiTextSize: UiTextSize = UiTextSize.STANDARD,
    val videoCardSize: VideoCardSize = VideoCardSize.STANDARD,
    val imageQuality: ImageQuality = ImageQuality.AUTO,
    val imageCacheLimitMb: Int = 0,
    val fullscreenApp: Boolean = false,
    val videoCardOpenMode: VideoCardOpenMode = VideoCardOpenMode.DETAIL,
    val navigationOrder: NavigationOrder = NavigationOrder.DEFAULT,
    val themeMode: ThemeMode = ThemeMode.DARK,
    val showCardViewCount: Boolean = true,
    val showCardDuration: Boolean = true,
    val showCardPublishDate: Boolean = true,
    val preferenceResetScope: PreferenceResetScope = PreferenceResetScope.ALL,
    val showPreferenceResetConfirmation: Boolean = false,
    val defaultQuality: String = "1080P",
    val codecPreference: String = "AVC",
    val audioTrackPreference: AudioTrackPreference = AudioTrackPreference.AUTO,
    val audioLevelingMode: AudioLevelingMode = AudioLevelingMode.OFF,
    val defaultCoinNumber: Int = 1,
    val defaultPlayMode: String = "顺序播放",
    val playbackEndAction: PlaybackEndAction = PlaybackEndAction.STAY,
    val danmakuEnabled: Boolean = true,
    val danmakuOpacity: Float = 0.8f,
    val danmakuDensity: String = "standard",
    val danmakuScreenAreaPercent: Int = 50,
    val danmakuLowPowerMode: Boolean = false,
    val danmakuScrollEnabled: Boolean = true,
    val danmakuTopEnabled: Boolean = true,
    val danmakuBottomEnabled: Boolean = true,
    val danmakuColorEnabled: Boolean = true,
    val danmakuSmartFilterLevel: DanmakuSmartFilterLevel = DanmakuSmartFilterLevel.OFF,
    val danmakuExactBlockedWords: List<String> = emptyList(),
    val danmakuContainsBlockedWords: List<String> = emptyList(),
    val danmakuSizeScale: Float = 1f,
    val danmakuSpeedScale: Float = 1f,
    val videoAspectRatio: VideoAspectRatio = VideoAspectRatio.AUTO,
    val videoScaleMode: VideoScaleMode = VideoScaleMode.FIT,
    val subtitleMode: SubtitleMode = SubtitleMode.OFF,
    val subtitleFontSize: Int = 100,
    val subtitleBackgroundAlpha: Float = 0.5f,
    val subtitleOutlineEnabled: Boolean = true,
    val subtitleLanguage: String = "中文",
    val subtitleSecondaryLanguage: String = "不选择",
    val aiSubtitleAuto: Boolean = true,
    val playbackSpeed: Float = 1f,
    val rememberPlaybackSpeed: Boolean = true,
    val remoteSeekSeconds: Int = 10,
    val touchSeekSeconds: Int = 10,
    val controlsHideSeconds: Int = 15,
    val showPageButtons: Boolean = true,
    val showSeekButtons: Boolean = true,
    val showDanmakuButton: Boolean = true,
    val showBottomProgress: Boolean = false,
    val autoReconnectLive: Boolean = true,
    val liveDefaultQuality: Int = 0,
    val liveDefaultLineIndex: Int = 0,
    val liveAspectRatio: VideoAspectRatio = VideoAspectRatio.AUTO,
    val doubleTapToSeekEnabled: Boolean = true,
    val continuousFastForward: Boolean = true,
    val confirmPlaybackExit: Boolean = true,
    val simpleKeyMode: Boolean = false,
    val resumePlayback: Boolean = true,
    val isLoggedIn: Boolean = false,
    val userId: String? = null,
    val userName: String? = null,
    val isLoggingOut: Boolean = false,
    val isSwitchingAccount: Boolean = false,
    val savedAccounts: List<SavedAccount> = emptyList(),
    val cacheCategory: CacheCategory = CacheCategory.ALL,
    val cacheStatus: String = "",
    val statusMessage: String? = null,
    val settingsImportPreview: SettingsImportPreview? = null,
    val preferencesLoaded: Boolean = false,
    val preferencesReading: Boolean = true,
    val preferencesSaving: Boolean = false,
    val preferencesError: String? = null
)
