package com.example.bilitv.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.bilitv.core.model.DanmakuKeywordRules
import com.example.bilitv.core.model.PreferenceResetScope

/**
 * The top-level delegate gives one DataStore for "user_preferences". A second DataStore on the
 * same file in one process is an error.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

/**
 * Each name must sit in the set matching the type it is stored under, because removal builds a key
 * of that type. Every name a reset scope lists must appear in one of these four sets.
 */
private val STRING_PREFERENCE_KEYS = setOf(
    "default_start_page",
    "ui_text_size",
    "video_card_size",
    "image_quality",
    "video_card_open_mode",
    "navigation_order",
    "theme_mode",
    "codec_preference",
    "audio_track_preference",
    "audio_leveling_mode",
    "default_play_mode",
    "playback_end_action",
    "danmaku_density",
    "danmaku_smart_filter_level",
    "danmaku_exact_blocked_words",
    "danmaku_contains_blocked_words",
    "subtitle_language",
    "subtitle_secondary_language",
    "subtitle_mode",
    "video_aspect_ratio",
    "video_scale_mode",
    "live_aspect_ratio",
)
private val INT_PREFERENCE_KEYS = setOf(
    "default_quality",
    "default_coin_number",
    "remote_seek_seconds",
    "touch_seek_seconds",
    "controls_hide_seconds",
    "subtitle_font_size",
    "danmaku_screen_area_percent",
    "live_default_quality",
    "live_default_line_index",
    "image_cache_limit_mb",
)
private val FLOAT_PREFERENCE_KEYS = setOf(
    "playback_speed",
    "danmaku_opacity",
    "danmaku_size_scale",
    "danmaku_speed_scale",
    "subtitle_bg_alpha",
)
private val BOOLEAN_PREFERENCE_KEYS = setOf(
    "remember_playback_speed",
    "resume_playback",
    "danmaku_enabled",
    "danmaku_scroll_enabled",
    "danmaku_top_enabled",
    "danmaku_bottom_enabled",
    "danmaku_color_enabled",
    "danmaku_outline_enabled",
    "show_page_buttons",
    "show_seek_buttons",
    "danmaku_low_power_mode",
    "show_danmaku_button",
    "show_bottom_progress",
    "auto_reconnect_live",
    "double_tap_to_seek_enabled",
    "continuous_fast_forward",
    "confirm_playback_exit",
    "simple_key_mode",
    "ai_subtitle_auto",
    "subtitle_outline_enabled",
    "fullscreen_app",
    "show_card_view_count",
    "show_card_duration",
    "show_card_publish_date",
)

/**
 * ALL gives an empty list, not every key. Removing its names one by one removes nothing, so
 * clearing everything needs separate handling.
 */
internal fun preferenceKeysForResetScope(scope: PreferenceResetScope): List<String> = when (scope) {
    PreferenceResetScope.ALL -> emptyList()
    // Scope lists mix value types, for example fullscreen_app is a boolean among strings. The type
    // sets, not the scope, decide how each name is removed.
    PreferenceResetScope.GENERAL -> listOf("default_start_page", "ui_text_size", "video_card_size", "image_quality", "fullscreen_app", "video_card_open_mode", "navigation_order", "theme_mode", "show_card_view_count", "show_card_duration", "show_card_publish_date")
    PreferenceResetScope.PLAYBACK -> listOf("default_quality", "codec_preference", "audio_track_preference", "audio_leveling_mode", "default_coin_number", "default_play_mode", "playback_end_action", "playback_speed", "remember_playback_speed", "resume_playback", "video_aspect_ratio", "video_scale_mode")
    PreferenceResetScope.LIVE -> listOf("auto_reconnect_live", "live_default_quality", "live_default_line_index", "live_aspect_ratio")
    PreferenceResetScope.CONTROL -> listOf("remote_seek_seconds", "touch_seek_seconds", "controls_hide_seconds", "show_page_buttons", "show_seek_buttons", "show_danmaku_button", "show_bottom_progress", "double_tap_to_seek_enabled", "continuous_fast_forward", "confirm_playback_exit", "simple_key_mode")
    PreferenceResetScope.DANMAKU -> listOf("danmaku_enabled", "danmaku_opacity", "danmaku_density", "danmaku_scroll_enabled", "danmaku_top_enabled", "danmaku_bottom_enabled", "danmaku_color_enabled", "danmaku_smart_filter_level", "danmaku_exact_blocked_words", "danmaku_contains_blocked_words", "danmaku_size_scale", "danmaku_speed_scale", "danmaku_screen_area_percent", "danmaku_low_power_mode", "danmaku_outline_enabled")
    PreferenceResetScope.SUBTITLE -> listOf("subtitle_language", "subtitle_secondary_language", "subtitle_mode", "subtitle_font_size", "subtitle_bg_alpha", "subtitle_outline_enabled", "ai_subtitle_auto")
    PreferenceResetScope.STORAGE -> listOf("image_cache_limit_mb")
}

/**
 * A name found in none of the sets is silently ignored, with no error and no removal.
 */
internal fun MutablePreferences.removePreferenceKey(name: String) {
    when (name) {
        in STRING_PREFERENCE_KEYS -> remove(stringPreferencesKey(name))
        in INT_PREFERENCE_KEYS -> remove(intPreferencesKey(name))
        in FLOAT_PREFERENCE_KEYS -> remove(floatPreferencesKey(name))
        in BOOLEAN_PREFERENCE_KEYS -> remove(booleanPreferencesKey(name))
    }
}

/**
 * A missing value gives an empty list. Entries are split on newline and passed through normalize.
 */
internal fun readDanmakuWordRules(value: String?): List<String> =
    value?.split('\n')?.let { DanmakuKeywordRules.normalize(it) }.orEmpty()

/**
 * Words are normalized before joining, so what is stored is the same form readDanmakuWordRules
 * returns. Newline is the separator, matching the split in readDanmakuWordRules.
 */
internal fun writeDanmakuWordRules(words: List<String>): String =
    DanmakuKeywordRules.normalize(words).joinToString("\n")
