package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferences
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
 * Maps stored preferences onto the UI state with copy, so state fields not listed here keep their
 * previous values. Raw codes become display labels: an unknown play mode shows "顺序播放" and an
 * unknown primary subtitle language shows "中文".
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
        defaultQualityDisplay = when (prefs.defaultQuality) {
            // Unlisted quality codes fall back to the "1080P" label, the same text as code 80, so
            // the label alone cannot tell 80 from an unknown code.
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
        defaultPlayModeDisplay = when (prefs.defaultPlayMode) {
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
        subtitleLanguageDisplay = when (prefs.subtitleLanguage) {
            "en", "en-US" -> "英文"
            "ja", "ja-JP" -> "日文"
            else -> "中文"
        },
        subtitleSecondaryLanguageDisplay = when (prefs.subtitleSecondaryLanguage) {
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
 * Negative input shows "0 B". Division truncates, so 1,572,864 bytes shows "1 MB" and 1,023 shows
 * "1023 B"; the thresholds are powers of 1024.
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 0L) return "0 B"
    return when {
        bytes >= 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
        bytes >= 1024 -> "${bytes / 1024} KB"
        else -> "$bytes B"
    }
}

/**
 * setOf keeps insertion order, so iterating this set yields the values in the order written here,
 * not sorted.
 */
internal val LIVE_QUALITY_PRESETS = setOf(0, 20000, 15000, 400, 250, 150)

/**
 * Allowed values for danmakuScreenAreaPercent, from 12 to 100. setOf keeps insertion order, so
 * iteration is ascending as written.
 */
internal val DANMAKU_SCREEN_AREA_OPTIONS = setOf(12, 25, 50, 75, 100)
