package com.example.bilitv.core.datastore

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

/**
 * Every property has a default, so UserPreferences() yields a complete preference set and copy()
 * can change any single field while keeping the rest. Because it is a data class, equals()
 * compares every field, including both blocked-word lists element by element, so a changed word
 * list makes two instances unequal. The class holds no validation: the numbers are stored as
 * given, with no clamping of opacity, speed or percentage ranges, and codecPreference,
 * defaultPlayMode and danmakuDensity are plain strings, so a value outside the expected set is
 * kept as is. The lists are read-only List types; this class never changes them after
 * construction.
 */
data class UserPreferences(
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
    val defaultQuality: Int = 80,
    val codecPreference: String = "AVC",
    val audioTrackPreference: AudioTrackPreference = AudioTrackPreference.AUTO,
    val audioLevelingMode: AudioLevelingMode = AudioLevelingMode.OFF,
    val defaultCoinNumber: Int = 1,
    val defaultPlayMode: String = "SEQUENCE",
    val playbackEndAction: PlaybackEndAction = PlaybackEndAction.STAY,
    val playbackSpeed: Float = 1.0f,
    val rememberPlaybackSpeed: Boolean = true,
    val resumePlayback: Boolean = true,
    val danmakuEnabled: Boolean = true,
    val danmakuOpacity: Float = 0.8f,
    val danmakuDensity: String = "standard",
    val danmakuScreenAreaPercent: Int = 50,
    val danmakuLowPowerMode: Boolean = false,
    val danmakuScrollEnabled: Boolean = true,
    val danmakuTopEnabled: Boolean = true,
    val danmakuBottomEnabled: Boolean = true,
    val danmakuColorEnabled: Boolean = true,
    val danmakuOutlineEnabled: Boolean = true,
    val danmakuSmartFilterLevel: DanmakuSmartFilterLevel = DanmakuSmartFilterLevel.OFF,
    val danmakuExactBlockedWords: List<String> = emptyList(),
    val danmakuContainsBlockedWords: List<String> = emptyList(),
    val danmakuSizeScale: Float = 1.0f,
    val danmakuSpeedScale: Float = 1.0f,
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
    val subtitleLanguage: String = "zh-Hans",
    val subtitleSecondaryLanguage: String = "",
    val subtitleMode: SubtitleMode = SubtitleMode.OFF,
    val subtitleFontSize: Int = 100,
    val subtitleBackgroundAlpha: Float = 0.5f,
    val subtitleOutlineEnabled: Boolean = true,
    val aiSubtitleAuto: Boolean = true,
    val videoAspectRatio: VideoAspectRatio = VideoAspectRatio.AUTO,
    val videoScaleMode: VideoScaleMode = VideoScaleMode.FIT
)
