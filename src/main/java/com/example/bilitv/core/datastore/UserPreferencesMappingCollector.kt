/*
 * Maps stored preference snapshots to UserPreferences for MappedUserPreferencesFlow, which creates
 * one of these collectors for each collection and gives it the downstream collector. The upstream
 * emits Preferences, and emit builds one UserPreferences from each snapshot and forwards it, so
 * there is one output value per upstream value. No state is kept between calls, so each snapshot
 * is mapped on its own. Stored values pass one of three kinds of guard: enum names are matched
 * against entries, some numbers are checked against a fixed set or clamped to a range, and the
 * rest are used exactly as stored.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.Preferences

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

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each stored Preferences snapshot into a complete UserPreferences. Every field has a
 * default, so a new or partly written store still yields a full object. The key strings are the
 * storage contract: renaming one orphans values already saved under the old name. Field and key
 * names need not match; subtitleBackgroundAlpha reads subtitle_bg_alpha.
 */
internal class UserPreferencesMappingCollector(
    private val downstream: FlowCollector<UserPreferences>
) : FlowCollector<Preferences> {
    /**
     * Suspends until downstream.emit returns, so one snapshot is fully mapped and delivered before
     * the next can arrive. An exception from the mapping or from the consumer comes out of
     * upstream.collect in MappedUserPreferencesFlow.collect. The numeric guards differ in what a
     * bad value becomes. takeIf with a set or range replaces it with the default:
     * imageCacheLimitMb keeps only 0, 100, 300 or 500, so a stored 200 becomes 0, and
     * defaultCoinNumber keeps 1..2, so 3 becomes 1. coerceIn moves it to the nearest bound
     * instead: danmakuOpacity 0.1 becomes 0.2, 1.5 becomes 1.0, and danmakuScreenAreaPercent 5
     * becomes 12.
     */
    override suspend fun emit(value: Preferences) {
        // Every field below is read from this single value rather than fetched separately. As a
        // result, all fields of one emitted UserPreferences come from the same snapshot that the
        // upstream delivered.
        val preferences = value
        // Enum-typed settings are stored by constant name and matched by exact, case-sensitive
        // comparison against entries. A missing key and an unmatched name both end at the same
        // default. For example, an audio_leveling_mode of "off" in lower case, or a name that is
        // not among the constants, yields AudioLevelingMode.OFF, while an exact constant name
        // yields that constant. Strings such as codecPreference, defaultPlayMode, danmakuDensity
        // and subtitleLanguage, and numbers such as playbackSpeed, danmakuSizeScale,
        // remoteSeekSeconds, touchSeekSeconds and subtitleFontSize, are passed on without any
        // check.
        downstream.emit(
            UserPreferences(
            defaultStartPage = preferences[PreferencesKeys.stringKey("default_start_page")]
                ?.let { name -> AppStartPage.entries.firstOrNull { it.name == name } }
                ?: AppStartPage.HOME,
            uiTextSize = preferences[PreferencesKeys.stringKey("ui_text_size")]
                ?.let { name -> UiTextSize.entries.firstOrNull { it.name == name } }
                ?: UiTextSize.STANDARD,
            videoCardSize = preferences[PreferencesKeys.stringKey("video_card_size")]
                ?.let { name -> VideoCardSize.entries.firstOrNull { it.name == name } }
                ?: VideoCardSize.STANDARD,
            imageQuality = preferences[PreferencesKeys.stringKey("image_quality")]
                ?.let { name -> ImageQuality.entries.firstOrNull { it.name == name } }
                ?: ImageQuality.AUTO,
            // Only the offered cache sizes are accepted; anything else falls back to 0
            imageCacheLimitMb = (preferences[PreferencesKeys.intKey("image_cache_limit_mb")] ?: 0)
                .takeIf { it in setOf(0, 100, 300, 500) } ?: 0,
            fullscreenApp = preferences[PreferencesKeys.booleanKey("fullscreen_app")] ?: false,
            videoCardOpenMode = preferences[PreferencesKeys.stringKey("video_card_open_mode")]
                ?.let { name -> VideoCardOpenMode.entries.firstOrNull { it.name == name } }
                ?: VideoCardOpenMode.DETAIL,
            navigationOrder = preferences[PreferencesKeys.stringKey("navigation_order")]
                ?.let { name -> NavigationOrder.entries.firstOrNull { it.name == name } }
                ?: NavigationOrder.DEFAULT,
            themeMode = preferences[PreferencesKeys.stringKey("theme_mode")]
                ?.let { name -> ThemeMode.entries.firstOrNull { it.name == name } }
                ?: ThemeMode.DARK,
            showCardViewCount = preferences[PreferencesKeys.booleanKey("show_card_view_count")] ?: true,
            showCardDuration = preferences[PreferencesKeys.booleanKey("show_card_duration")] ?: true,
            showCardPublishDate = preferences[PreferencesKeys.booleanKey("show_card_publish_date")] ?: true,
            defaultQuality = preferences[PreferencesKeys.intKey("default_quality")] ?: 80,
            codecPreference = preferences[PreferencesKeys.stringKey("codec_preference")] ?: "AVC",
            audioTrackPreference = preferences[PreferencesKeys.stringKey("audio_track_preference")]
                ?.let { name -> AudioTrackPreference.entries.firstOrNull { it.name == name } }
                ?: AudioTrackPreference.AUTO,
            audioLevelingMode = preferences[PreferencesKeys.stringKey("audio_leveling_mode")]
                ?.let { name -> AudioLevelingMode.entries.firstOrNull { it.name == name } }
                ?: AudioLevelingMode.OFF,
            // Valid coin counts are 1 and 2
            defaultCoinNumber = (preferences[PreferencesKeys.intKey("default_coin_number")] ?: 1)
                .takeIf { it in 1..2 } ?: 1,
            defaultPlayMode = preferences[PreferencesKeys.stringKey("default_play_mode")] ?: "SEQUENCE",
            playbackEndAction = preferences[PreferencesKeys.stringKey("playback_end_action")]
                ?.let { name -> PlaybackEndAction.entries.firstOrNull { it.name == name } }
                ?: PlaybackEndAction.STAY,
            playbackSpeed = preferences[PreferencesKeys.floatKey("playback_speed")] ?: 1.0f,
            rememberPlaybackSpeed = preferences[PreferencesKeys.booleanKey("remember_playback_speed")] ?: true,
            resumePlayback = preferences[PreferencesKeys.booleanKey("resume_playback")] ?: true,
            danmakuEnabled = preferences[PreferencesKeys.booleanKey("danmaku_enabled")] ?: true,
            danmakuOpacity = (preferences[PreferencesKeys.floatKey("danmaku_opacity")] ?: 0.8f).coerceIn(0.2f, 1f),
            danmakuDensity = preferences[PreferencesKeys.stringKey("danmaku_density")] ?: "standard",
            danmakuScreenAreaPercent = (preferences[PreferencesKeys.intKey("danmaku_screen_area_percent")] ?: 50).coerceIn(12, 100),
            danmakuLowPowerMode = preferences[PreferencesKeys.booleanKey("danmaku_low_power_mode")] ?: false,
            danmakuScrollEnabled = preferences[PreferencesKeys.booleanKey("danmaku_scroll_enabled")] ?: true,
            danmakuTopEnabled = preferences[PreferencesKeys.booleanKey("danmaku_top_enabled")] ?: true,
            danmakuBottomEnabled = preferences[PreferencesKeys.booleanKey("danmaku_bottom_enabled")] ?: true,
            danmakuColorEnabled = preferences[PreferencesKeys.booleanKey("danmaku_color_enabled")] ?: true,
            danmakuOutlineEnabled = preferences[PreferencesKeys.booleanKey("danmaku_outline_enabled")] ?: true,
            danmakuSmartFilterLevel = preferences[PreferencesKeys.stringKey("danmaku_smart_filter_level")]
                ?.let { name -> DanmakuSmartFilterLevel.entries.firstOrNull { it.name == name } }
                ?: DanmakuSmartFilterLevel.OFF,
            danmakuExactBlockedWords = readDanmakuWordRules(preferences[PreferencesKeys.stringKey("danmaku_exact_blocked_words")]),
            danmakuContainsBlockedWords = readDanmakuWordRules(preferences[PreferencesKeys.stringKey("danmaku_contains_blocked_words")]),
            danmakuSizeScale = preferences[PreferencesKeys.floatKey("danmaku_size_scale")] ?: 1.0f,
            danmakuSpeedScale = preferences[PreferencesKeys.floatKey("danmaku_speed_scale")] ?: 1.0f,
            remoteSeekSeconds = preferences[PreferencesKeys.intKey("remote_seek_seconds")] ?: 10,
            touchSeekSeconds = preferences[PreferencesKeys.intKey("touch_seek_seconds")] ?: 10,
            controlsHideSeconds = (preferences[PreferencesKeys.intKey("controls_hide_seconds")] ?: 15).let {
                // This is a set-membership check, not clamping. A value outside 5, 10 and 15 is
                // replaced by 15 rather than moved to the nearest choice, so a stored 20 gives 15
                // and a stored 1 also gives 15, not 5. A missing key is turned into 15 before the
                // check, so it passes unchanged. This behaves like the takeIf form used for
                // imageCacheLimitMb and defaultCoinNumber. liveDefaultLineIndex below uses
                // coerceIn instead, so -3 becomes 0 and 9 becomes 4.
                if (it in setOf(5, 10, 15)) it else 15
            },
            showPageButtons = preferences[PreferencesKeys.booleanKey("show_page_buttons")] ?: true,
            showSeekButtons = preferences[PreferencesKeys.booleanKey("show_seek_buttons")] ?: true,
            showDanmakuButton = preferences[PreferencesKeys.booleanKey("show_danmaku_button")] ?: true,
            showBottomProgress = preferences[PreferencesKeys.booleanKey("show_bottom_progress")] ?: false,
            autoReconnectLive = preferences[PreferencesKeys.booleanKey("auto_reconnect_live")] ?: true,
            liveDefaultQuality = preferences[PreferencesKeys.intKey("live_default_quality")] ?: 0,
            liveDefaultLineIndex = (preferences[PreferencesKeys.intKey("live_default_line_index")] ?: 0).coerceIn(0, 4),
            liveAspectRatio = preferences[PreferencesKeys.stringKey("live_aspect_ratio")]
                ?.let { name -> VideoAspectRatio.entries.firstOrNull { it.name == name } }
                ?: VideoAspectRatio.AUTO,
            doubleTapToSeekEnabled = preferences[PreferencesKeys.booleanKey("double_tap_to_seek_enabled")] ?: true,
            continuousFastForward = preferences[PreferencesKeys.booleanKey("continuous_fast_forward")] ?: true,
            confirmPlaybackExit = preferences[PreferencesKeys.booleanKey("confirm_playback_exit")] ?: true,
            simpleKeyMode = preferences[PreferencesKeys.booleanKey("simple_key_mode")] ?: false,
            subtitleLanguage = preferences[PreferencesKeys.stringKey("subtitle_language")] ?: "zh-Hans",
            subtitleSecondaryLanguage = preferences[PreferencesKeys.stringKey("subtitle_secondary_language")] ?: "",
            subtitleMode = preferences[PreferencesKeys.stringKey("subtitle_mode")]
                ?.let { name -> SubtitleMode.entries.firstOrNull { it.name == name } }
                ?: SubtitleMode.OFF,
            subtitleFontSize = preferences[PreferencesKeys.intKey("subtitle_font_size")] ?: 100,
            subtitleBackgroundAlpha = preferences[PreferencesKeys.floatKey("subtitle_bg_alpha")] ?: 0.5f,
            subtitleOutlineEnabled = preferences[PreferencesKeys.booleanKey("subtitle_outline_enabled")] ?: true,
            aiSubtitleAuto = preferences[PreferencesKeys.booleanKey("ai_subtitle_auto")] ?: true,
            videoAspectRatio = preferences[PreferencesKeys.stringKey("video_aspect_ratio")]
                ?.let { name -> VideoAspectRatio.entries.firstOrNull { it.name == name } }
                ?: VideoAspectRatio.AUTO,
            videoScaleMode = preferences[PreferencesKeys.stringKey("video_scale_mode")]
                ?.let { name -> VideoScaleMode.entries.firstOrNull { it.name == name } }
                ?: VideoScaleMode.FIT
        ))
    }
}
