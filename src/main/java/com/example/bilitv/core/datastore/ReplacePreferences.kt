/*
 * Copies a UserPreferences snapshot into DataStore MutablePreferences, writing one typed key per
 * setting and overwriting whatever each key held. Enum settings are stored by constant name, while
 * strings, ints, floats and booleans are stored as given. The two blocked-word lists are flattened
 * into single strings by writeDanmakuWordRules, and two values are clamped before writing. The
 * function only sets keys and never removes any, so keys outside this list keep their current
 * values.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Each assignment replaces that key's value, so applying the same UserPreferences twice leaves the
 * same contents; the receiver is mutated in place and nothing is returned.
 */
internal fun MutablePreferences.replacePreferences(preferences: UserPreferences) {
    // Enum values are written as their name, so renaming a constant changes the stored text; the
    // key strings themselves are the persisted identity of each setting.
    this[stringPreferencesKey("default_start_page")] = preferences.defaultStartPage.name
    this[stringPreferencesKey("ui_text_size")] = preferences.uiTextSize.name
    this[stringPreferencesKey("video_card_size")] = preferences.videoCardSize.name
    this[stringPreferencesKey("image_quality")] = preferences.imageQuality.name
    this[intPreferencesKey("image_cache_limit_mb")] = preferences.imageCacheLimitMb
    this[booleanPreferencesKey("fullscreen_app")] = preferences.fullscreenApp
    this[stringPreferencesKey("video_card_open_mode")] = preferences.videoCardOpenMode.name
    this[stringPreferencesKey("navigation_order")] = preferences.navigationOrder.name
    this[stringPreferencesKey("theme_mode")] = preferences.themeMode.name
    this[booleanPreferencesKey("show_card_view_count")] = preferences.showCardViewCount
    this[booleanPreferencesKey("show_card_duration")] = preferences.showCardDuration
    this[booleanPreferencesKey("show_card_publish_date")] = preferences.showCardPublishDate
    this[intPreferencesKey("default_quality")] = preferences.defaultQuality
    // codecPreference is written without .name, so it is already a String value rather than an
    // enum.
    this[stringPreferencesKey("codec_preference")] = preferences.codecPreference
    this[stringPreferencesKey("audio_track_preference")] = preferences.audioTrackPreference.name
    this[stringPreferencesKey("audio_leveling_mode")] = preferences.audioLevelingMode.name
    // Coin count is clamped to 1..2: 0 is stored as 1, 3 as 2, and 1 or 2 unchanged.
    this[intPreferencesKey("default_coin_number")] = preferences.defaultCoinNumber.coerceIn(1, 2)
    // defaultPlayMode, like danmakuDensity below, is stored as a raw string with no conversion.
    this[stringPreferencesKey("default_play_mode")] = preferences.defaultPlayMode
    this[stringPreferencesKey("playback_end_action")] = preferences.playbackEndAction.name
    this[floatPreferencesKey("playback_speed")] = preferences.playbackSpeed
    this[booleanPreferencesKey("remember_playback_speed")] = preferences.rememberPlaybackSpeed
    this[booleanPreferencesKey("resume_playback")] = preferences.resumePlayback
    this[booleanPreferencesKey("danmaku_enabled")] = preferences.danmakuEnabled
    // Opacity is clamped to 0.2..1.0: 0.1 becomes 0.2, 1.5 becomes 1.0, and 0.6 stays 0.6.
    this[floatPreferencesKey("danmaku_opacity")] = preferences.danmakuOpacity.coerceIn(0.2f, 1f)
    this[stringPreferencesKey("danmaku_density")] = preferences.danmakuDensity
    this[intPreferencesKey("danmaku_screen_area_percent")] = preferences.danmakuScreenAreaPercent
    this[booleanPreferencesKey("danmaku_low_power_mode")] = preferences.danmakuLowPowerMode
    this[booleanPreferencesKey("danmaku_scroll_enabled")] = preferences.danmakuScrollEnabled
    this[booleanPreferencesKey("danmaku_top_enabled")] = preferences.danmakuTopEnabled
    this[booleanPreferencesKey("danmaku_bottom_enabled")] = preferences.danmakuBottomEnabled
    this[booleanPreferencesKey("danmaku_color_enabled")] = preferences.danmakuColorEnabled
    this[booleanPreferencesKey("danmaku_outline_enabled")] = preferences.danmakuOutlineEnabled
    this[stringPreferencesKey("danmaku_smart_filter_level")] = preferences.danmakuSmartFilterLevel.name
    // The exact-match and contains-match word lists each go through writeDanmakuWordRules, so each
    // rule set is stored under a single string key.
    this[stringPreferencesKey("danmaku_exact_blocked_words")] = writeDanmakuWordRules(preferences.danmakuExactBlockedWords)
    this[stringPreferencesKey("danmaku_contains_blocked_words")] = writeDanmakuWordRules(preferences.danmakuContainsBlockedWords)
    this[floatPreferencesKey("danmaku_size_scale")] = preferences.danmakuSizeScale
    this[floatPreferencesKey("danmaku_speed_scale")] = preferences.danmakuSpeedScale
    // Seek, hide-delay and live settings below are written as given, with no clamping.
    this[intPreferencesKey("remote_seek_seconds")] = preferences.remoteSeekSeconds
    this[intPreferencesKey("touch_seek_seconds")] = preferences.touchSeekSeconds
    this[intPreferencesKey("controls_hide_seconds")] = preferences.controlsHideSeconds
    this[booleanPreferencesKey("show_page_buttons")] = preferences.showPageButtons
    this[booleanPreferencesKey("show_seek_buttons")] = preferences.showSeekButtons
    this[booleanPreferencesKey("show_danmaku_button")] = preferences.showDanmakuButton
    this[booleanPreferencesKey("show_bottom_progress")] = preferences.showBottomProgress
    this[booleanPreferencesKey("auto_reconnect_live")] = preferences.autoReconnectLive
    this[intPreferencesKey("live_default_quality")] = preferences.liveDefaultQuality
    this[intPreferencesKey("live_default_line_index")] = preferences.liveDefaultLineIndex
    this[stringPreferencesKey("live_aspect_ratio")] = preferences.liveAspectRatio.name
    this[booleanPreferencesKey("double_tap_to_seek_enabled")] = preferences.doubleTapToSeekEnabled
    this[booleanPreferencesKey("continuous_fast_forward")] = preferences.continuousFastForward
    this[booleanPreferencesKey("confirm_playback_exit")] = preferences.confirmPlaybackExit
    this[booleanPreferencesKey("simple_key_mode")] = preferences.simpleKeyMode
    this[stringPreferencesKey("subtitle_language")] = preferences.subtitleLanguage
    this[stringPreferencesKey("subtitle_secondary_language")] = preferences.subtitleSecondaryLanguage
    this[stringPreferencesKey("subtitle_mode")] = preferences.subtitleMode.name
    this[intPreferencesKey("subtitle_font_size")] = preferences.subtitleFontSize
    // The key name subtitle_bg_alpha differs from the property name; the key string, not the
    // property, is what holds the stored value.
    this[floatPreferencesKey("subtitle_bg_alpha")] = preferences.subtitleBackgroundAlpha
    this[booleanPreferencesKey("subtitle_outline_enabled")] = preferences.subtitleOutlineEnabled
    this[booleanPreferencesKey("ai_subtitle_auto")] = preferences.aiSubtitleAuto
    this[stringPreferencesKey("video_aspect_ratio")] = preferences.videoAspectRatio.name
    this[stringPreferencesKey("video_scale_mode")] = preferences.videoScaleMode.name
}
