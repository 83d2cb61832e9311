/*
 * Declares how user settings are read and changed: one Flow carries the whole UserPreferences, and
 * each suspend update method changes one setting. Every write returns Unit, so callers get current
 * values only by collecting the flow, never from the write itself. Besides the single-field
 * writers, one method swaps in a complete UserPreferences and another resets the settings covered
 * by a PreferenceResetScope.
 */
package com.example.bilitv.core.datastore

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

import kotlinx.coroutines.flow.Flow

interface UserPreferencesStore {
    /**
     * The only read path in this contract, since none of the write methods returns a value.
     */
    val preferences: Flow<UserPreferences>
    /**
     * Takes a complete UserPreferences, unlike the other writers, which each take the value for
     * one field.
     */
    suspend fun replacePreferences(preferences: UserPreferences)
    /**
     * Resets only the settings covered by the given scope, not necessarily all of them.
     */
    suspend fun resetPreferences(scope: PreferenceResetScope)
    suspend fun updateThemeMode(mode: ThemeMode)
    suspend fun updateNavigationOrder(order: NavigationOrder)
    /**
     * Quality is a plain Int, not an enum, so this contract puts no limit on which values may be
     * passed.
     */
    suspend fun updateDefaultQuality(quality: Int)
    /**
     * Play mode is a free String, so this contract does not restrict which values may be passed.
     */
    suspend fun updateDefaultPlayMode(mode: String)
    suspend fun updateResumePlayback(enabled: Boolean)
    // Playback
    suspend fun updatePlaybackSpeed(speed: Float)
    suspend fun updateRememberPlaybackSpeed(enabled: Boolean)
    suspend fun updatePlaybackEndAction(action: PlaybackEndAction)
    suspend fun updateVideoScaleMode(mode: VideoScaleMode)
    suspend fun updateDoubleTapToSeekEnabled(enabled: Boolean)
    suspend fun updateContinuousFastForward(enabled: Boolean)
    suspend fun updateSimpleKeyMode(enabled: Boolean)
    suspend fun updateAudioLevelingMode(mode: AudioLevelingMode)
    suspend fun updateDefaultCoinNumber(number: Int)
    suspend fun updateVideoCardOpenMode(mode: VideoCardOpenMode)
    suspend fun updateVideoCardSize(size: VideoCardSize)
    suspend fun updateAudioTrackPreference(preference: AudioTrackPreference)
    /**
     * Codec is a free String rather than an enum, so this contract does not restrict it.
     */
    suspend fun updateCodecPreference(codec: String)
    suspend fun updateFullscreenApp(enabled: Boolean)
    suspend fun updateAutoReconnectLive(enabled: Boolean)
    suspend fun updateAiSubtitleAuto(enabled: Boolean)
    suspend fun updateUiTextSize(size: UiTextSize)
    suspend fun updateDefaultStartPage(page: AppStartPage)
    suspend fun updateShowCardDuration(enabled: Boolean)
    suspend fun updateShowCardViewCount(enabled: Boolean)
    suspend fun updateShowCardPublishDate(enabled: Boolean)
    suspend fun updateImageQuality(quality: ImageQuality)
    suspend fun updateImageCacheLimitMb(limitMb: Int)
    suspend fun updateShowBottomProgress(enabled: Boolean)
    suspend fun updateConfirmPlaybackExit(enabled: Boolean)
    /**
     * Remote and touch seek steps are two separate Int settings, each given in whole seconds.
     */
    suspend fun updateRemoteSeekSeconds(seconds: Int)
    suspend fun updateTouchSeekSeconds(seconds: Int)
    suspend fun updateShowSeekButtons(enabled: Boolean)
    suspend fun updateShowDanmakuButton(enabled: Boolean)
    suspend fun updateDanmakuEnabled(enabled: Boolean)
    suspend fun updateDanmakuOutlineEnabled(enabled: Boolean)
    suspend fun updateSubtitleOutlineEnabled(enabled: Boolean)
    /**
     * Density is a String, unlike the Float scales and opacity below.
     */
    suspend fun updateDanmakuDensity(density: String)
    suspend fun updateDanmakuSizeScale(scale: Float)
    suspend fun updateDanmakuSpeedScale(scale: Float)
    suspend fun updateDanmakuOpacity(opacity: Float)
    /**
     * Screen area is an Int percent, while opacity and the size and speed scales above are Floats.
     */
    suspend fun updateDanmakuScreenArea(percent: Int)
    /**
     * Each call passes a whole List, so callers supply the complete exact-match list rather than
     * one word to add or remove.
     */
    suspend fun updateDanmakuExactBlockedWords(words: List<String>)
    /**
     * Kept apart from the exact-match list, and likewise replaced as a whole List on each call.
     */
    suspend fun updateDanmakuContainsBlockedWords(words: List<String>)
    suspend fun updateDanmakuSmartFilterLevel(level: DanmakuSmartFilterLevel)
    suspend fun updateDanmakuLowPowerMode(enabled: Boolean)
    suspend fun updateDanmakuScrollEnabled(enabled: Boolean)
    suspend fun updateDanmakuTopEnabled(enabled: Boolean)
    suspend fun updateDanmakuBottomEnabled(enabled: Boolean)
    suspend fun updateDanmakuColorEnabled(enabled: Boolean)
    suspend fun updateShowPageButtons(enabled: Boolean)
    /**
     * Hide delay is a whole number of seconds.
     */
    suspend fun updateControlsHideSeconds(seconds: Int)
    suspend fun updateVideoAspectRatio(ratio: VideoAspectRatio)
    // Subtitles
    suspend fun updateSubtitleMode(mode: SubtitleMode)
    suspend fun updateSubtitleLanguage(lang: String)
    suspend fun updateSubtitleSecondaryLanguage(lang: String)
    /**
     * Font size is an Int percentage, while the background alpha below is a Float.
     */
    suspend fun updateSubtitleFontSize(percentage: Int)
    suspend fun updateSubtitleBackgroundAlpha(alpha: Float)
    // Live
    suspend fun updateLiveDefaultQuality(quality: Int)
    suspend fun updateLiveDefaultLineIndex(index: Int)
    /**
     * Live playback has its own aspect ratio setting, using the same VideoAspectRatio type as
     * updateVideoAspectRatio.
     */
    suspend fun updateLiveAspectRatio(ratio: VideoAspectRatio)
}
