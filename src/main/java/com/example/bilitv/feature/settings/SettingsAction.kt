/*
 * Defines the closed set of inputs the settings feature accepts as one sealed interface. Commands
 * with no payload, such as toggles, confirmations and cancellations, are data objects. Changes
 * that need a new value are data classes that carry that value as a field. Because every case is
 * declared here, a Kotlin when expression over SettingsAction is checked for exhaustiveness, so
 * adding a case makes such expressions fail to compile until the new case is handled.
 */
package com.example.bilitv.feature.settings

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
 * Sealed, so subtypes can only be declared in this module and package. Each case is either a
 * singleton or a value holder with structural equality.
 */
sealed interface SettingsAction {
    /**
     * The confirm and cancel pairs carry no payload, so what gets reset or imported is not part of
     * the action and must be known wherever the action is handled.
     */
    data object ConfirmPreferenceReset : SettingsAction
    data object CancelPreferenceReset : SettingsAction
    data object ConfirmSettingsImport : SettingsAction
    data object CancelSettingsImport : SettingsAction
    data class ChangeThemeMode(val mode: ThemeMode) : SettingsAction
    data class ChangeUiTextSize(val size: UiTextSize) : SettingsAction
    data class ChangeVideoCardSize(val size: VideoCardSize) : SettingsAction
    data class ChangeVideoCardOpenMode(val mode: VideoCardOpenMode) : SettingsAction
    /**
     * Toggle objects carry no target value. The outcome depends on the setting's value when the
     * action is handled, so two identical toggles handled in a row leave the setting where it
     * started.
     */
    data object ToggleConfirmPlaybackExit : SettingsAction
    /**
     * The label is a plain String, so any text can be constructed here; nothing in this type
     * limits it to known play modes.
     */
    data class ChangeDefaultPlayMode(val label: String) : SettingsAction
    data class ChangeImageQuality(val quality: ImageQuality) : SettingsAction
    /**
     * No range is enforced on this Int or on the other numeric payloads below, so a zero or
     * negative megabyte limit can be built as easily as a positive one.
     */
    data class ChangeImageCacheLimitMb(val limitMb: Int) : SettingsAction
    data class ChangeDefaultStartPage(val page: AppStartPage) : SettingsAction
    data class ChangeNavigationOrder(val order: NavigationOrder) : SettingsAction
    data object ToggleShowBottomProgress : SettingsAction
    data object ToggleShowPageButtons : SettingsAction
    data object ToggleShowSeekButtons : SettingsAction
    data object ToggleShowDanmakuButton : SettingsAction
    data object ToggleSimpleKeyMode : SettingsAction
    data object ToggleRememberPlaybackSpeed : SettingsAction
    data object ToggleResumePlayback : SettingsAction
    data object RequestPreferenceReset : SettingsAction
    data object ToggleContinuousFastForward : SettingsAction
    data object ToggleDoubleTapToSeek : SettingsAction
    data class ChangeRemoteSeekSeconds(val seconds: Int) : SettingsAction
    data class ChangeTouchSeekSeconds(val seconds: Int) : SettingsAction
    data object ToggleAutoReconnectLive : SettingsAction
    data class ChangePlaybackEndAction(val action: PlaybackEndAction) : SettingsAction
    data object ToggleCardViewCount : SettingsAction
    data object ToggleCardPublishDate : SettingsAction
    data object ToggleCardDuration : SettingsAction
    data class ChangeAudioLevelingMode(val mode: AudioLevelingMode) : SettingsAction
    data class ChangeDefaultCoinNumber(val number: Int) : SettingsAction
    data class ChangeVideoScaleMode(val mode: VideoScaleMode) : SettingsAction
    /**
     * Video and live aspect ratios are separate cases of the same enum type, so choosing one says
     * nothing about the other.
     */
    data class ChangeVideoAspectRatio(val value: VideoAspectRatio) : SettingsAction
    data class ChangeLiveAspectRatio(val ratio: VideoAspectRatio) : SettingsAction
    data class ChangePlaybackSpeed(val speed: Float) : SettingsAction
    data class ChangeLiveDefaultQuality(val qn: Int) : SettingsAction
    data class ChangeLiveDefaultLineIndex(val index: Int) : SettingsAction
    data class SwitchAccount(val userId: String) : SettingsAction

    data object RetryPreferences : SettingsAction
    data object DismissStatus : SettingsAction
    data object ToggleDanmaku : SettingsAction
    data object ToggleDanmakuScroll : SettingsAction
    data object ToggleDanmakuTop : SettingsAction
    data object ToggleDanmakuBottom : SettingsAction
    data object ToggleDanmakuColor : SettingsAction
    data object ToggleDanmakuLowPowerMode : SettingsAction
    data class ChangePreferenceResetScope(val scope: PreferenceResetScope) : SettingsAction
    data class ChangeDanmakuOpacity(val value: Float) : SettingsAction
    data class ChangeDanmakuDensity(val value: String) : SettingsAction
    data class ChangeDanmakuSmartFilterLevel(val level: DanmakuSmartFilterLevel) : SettingsAction
    data class ChangeDanmakuSizeScale(val value: Float) : SettingsAction
    data class ChangeDanmakuSpeedScale(val value: Float) : SettingsAction
    data class ChangeDanmakuScreenArea(val percent: Int) : SettingsAction
    /**
     * Carries the complete word list rather than a single word. Data class equality uses List
     * equality, so two actions with the same words in the same order compare equal, while a
     * reordered list does not.
     */
    data class SetDanmakuExactBlockedWords(val words: List<String>) : SettingsAction
    data class SetDanmakuContainsBlockedWords(val words: List<String>) : SettingsAction
    data class ChangeSubtitleMode(val mode: SubtitleMode) : SettingsAction
    data class ChangeSubtitleLang(val lang: String) : SettingsAction
    data class ChangeSubtitleSecondaryLang(val lang: String) : SettingsAction
    data class ChangeSubtitleFontSize(val percentage: Int) : SettingsAction
    data object ToggleSubtitleOutline : SettingsAction
    data class ChangeSubtitleBackgroundAlpha(val alpha: Float) : SettingsAction
    data object ToggleAiSubtitleAuto : SettingsAction
    data class ChangeControlsHideSeconds(val seconds: Int) : SettingsAction
    data class ChangeQuality(val quality: String) : SettingsAction
    data class ChangeAudioTrackPreference(val preference: AudioTrackPreference) : SettingsAction
    data class ChangeCodecPreference(val codec: String) : SettingsAction
    data object Logout : SettingsAction
    /**
     * Choosing a cache category and ClearCache are separate actions; ClearCache has no payload, so
     * the category to clear is not carried with it.
     */
    data class ChangeCacheCategory(val category: CacheCategory) : SettingsAction
    data object ClearCache : SettingsAction
    /**
     * Unlike the toggles, this carries the wanted Boolean, so repeating it with the same value
     * gives the same result.
     */
    data class ChangeFullscreenApp(val enabled: Boolean) : SettingsAction
}
