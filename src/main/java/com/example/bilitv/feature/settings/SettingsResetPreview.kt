/*
 * Works out what the user's preferences would look like after resetting one scope, without saving
 * anything. resetPreview builds a fresh default UserPreferences and, for a single scope, copies
 * that scope's fields from it into a copy of the receiver. All other fields keep their current
 * values. The when must cover every scope value because its result is returned. A new scope
 * therefore needs its own branch listing which fields it resets.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.model.PreferenceResetScope

/**
 * Returns a new object and leaves the receiver as it was. For example, if playbackSpeed and
 * danmakuEnabled both differ from their defaults, PLAYBACK restores only playbackSpeed and keeps
 * danmakuEnabled.
 */
fun UserPreferences.resetPreview(scope: PreferenceResetScope): UserPreferences {
    // Calls the no-argument constructor, so each reset value comes from that constructor's
    // parameter defaults.
    val default = UserPreferences()
    return when (scope) {
        // Returns the default object as is. This resets every field, including fields that no
        // narrower scope below lists.
        PreferenceResetScope.ALL -> default
        // Restores start page, text size, card display and layout options, image quality,
        // navigation order, fullscreen and theme. Fields outside this list stay unchanged.
        PreferenceResetScope.GENERAL -> copy(
            defaultStartPage = default.defaultStartPage,
            uiTextSize = default.uiTextSize,
            showCardViewCount = default.showCardViewCount,
            showCardDuration = default.showCardDuration,
            showCardPublishDate = default.showCardPublishDate,
            videoCardOpenMode = default.videoCardOpenMode,
            videoCardSize = default.videoCardSize,
            imageQuality = default.imageQuality,
            navigationOrder = default.navigationOrder,
            fullscreenApp = default.fullscreenApp,
            themeMode = default.themeMode,
        )
        // Besides quality, codec, speed and audio options, this also resets the default coin
        // number, play mode, resume, end action and video aspect and scale.
        PreferenceResetScope.PLAYBACK -> copy(
            defaultQuality = default.defaultQuality,
            codecPreference = default.codecPreference,
            playbackSpeed = default.playbackSpeed,
            rememberPlaybackSpeed = default.rememberPlaybackSpeed,
            audioTrackPreference = default.audioTrackPreference,
            audioLevelingMode = default.audioLevelingMode,
            defaultCoinNumber = default.defaultCoinNumber,
            defaultPlayMode = default.defaultPlayMode,
            resumePlayback = default.resumePlayback,
            playbackEndAction = default.playbackEndAction,
            videoAspectRatio = default.videoAspectRatio,
            videoScaleMode = default.videoScaleMode,
        )
        // Restores on-screen button visibility, seek step sizes, control hide delay and remote-key
        // behaviour.
        PreferenceResetScope.CONTROL -> copy(
            showPageButtons = default.showPageButtons,
            showSeekButtons = default.showSeekButtons,
            showDanmakuButton = default.showDanmakuButton,
            showBottomProgress = default.showBottomProgress,
            remoteSeekSeconds = default.remoteSeekSeconds,
            touchSeekSeconds = default.touchSeekSeconds,
            controlsHideSeconds = default.controlsHideSeconds,
            doubleTapToSeekEnabled = default.doubleTapToSeekEnabled,
            confirmPlaybackExit = default.confirmPlaybackExit,
            simpleKeyMode = default.simpleKeyMode,
            continuousFastForward = default.continuousFastForward,
        )
        // Also replaces both blocked-word lists with their defaults, so a danmaku reset discards
        // any words the user has added.
        PreferenceResetScope.DANMAKU -> copy(
            danmakuEnabled = default.danmakuEnabled,
            danmakuOpacity = default.danmakuOpacity,
            danmakuSizeScale = default.danmakuSizeScale,
            danmakuDensity = default.danmakuDensity,
            danmakuScreenAreaPercent = default.danmakuScreenAreaPercent,
            danmakuSpeedScale = default.danmakuSpeedScale,
            danmakuLowPowerMode = default.danmakuLowPowerMode,
            danmakuScrollEnabled = default.danmakuScrollEnabled,
            danmakuTopEnabled = default.danmakuTopEnabled,
            danmakuBottomEnabled = default.danmakuBottomEnabled,
            danmakuColorEnabled = default.danmakuColorEnabled,
            danmakuSmartFilterLevel = default.danmakuSmartFilterLevel,
            danmakuExactBlockedWords = default.danmakuExactBlockedWords,
            danmakuContainsBlockedWords = default.danmakuContainsBlockedWords,
        )
        // Restores both subtitle languages along with mode, size, outline, background alpha and
        // the AI subtitle flag.
        PreferenceResetScope.SUBTITLE -> copy(
            subtitleMode = default.subtitleMode,
            subtitleFontSize = default.subtitleFontSize,
            aiSubtitleAuto = default.aiSubtitleAuto,
            subtitleOutlineEnabled = default.subtitleOutlineEnabled,
            subtitleLanguage = default.subtitleLanguage,
            subtitleSecondaryLanguage = default.subtitleSecondaryLanguage,
            subtitleBackgroundAlpha = default.subtitleBackgroundAlpha,
        )
        // Resets the default live line index together with quality, reconnect and aspect ratio.
        PreferenceResetScope.LIVE -> copy(
            liveDefaultQuality = default.liveDefaultQuality,
            liveDefaultLineIndex = default.liveDefaultLineIndex,
            autoReconnectLive = default.autoReconnectLive,
            liveAspectRatio = default.liveAspectRatio,
        )
        // Touches only the image cache limit.
        PreferenceResetScope.STORAGE -> copy(
            imageCacheLimitMb = default.imageCacheLimitMb,
        )
    }
}
