/*
 * Defines the app's preference storage in a DataStore file named "user_preferences" and the
 * defaults for every setting. Each stored key name is listed in exactly one typed set: string,
 * int, float or boolean. Resetting works in two steps. preferenceKeysForResetScope gives the names
 * for a settings group, and removePreferenceKey turns each name into a key of the right type and
 * removes it. The danmaku blocked-word lists are stored as one newline-joined string and converted
 * by the read/write helpers.
 */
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
 * The top-level delegate gives every Context the same DataStore for this file. DataStore does not
 * allow a second instance on the same file in one process.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

/**
 * These four sets are how removePreferenceKey finds a key's stored type. The sets do not overlap,
 * and every name in preferenceKeysForResetScope appears in exactly one of them. A new setting must
 * go into the set matching the type it is written with. Otherwise reset silently skips it. The
 * blocked-word lists are strings here because they are kept as newline-joined text.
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
 * ALL maps to an empty list, so passing its result through removePreferenceKey removes nothing.
 * Each other scope lists only the names of its group. For example, STORAGE contains only
 * image_cache_limit_mb, and resetting it returns the cache limit to the automatic mode.
 */
internal fun preferenceKeysForResetScope(scope: PreferenceResetScope): List<String> = when (scope) {
    PreferenceResetScope.ALL -> emptyList()
    PreferenceResetScope.GENERAL -> listOf("default_start_page", "ui_text_size", "video_card_size", "image_quality", "fullscreen_app", "video_card_open_mode", "navigation_order", "theme_mode", "show_card_view_count", "show_card_duration", "show_card_publish_date")
    PreferenceResetScope.PLAYBACK -> listOf("default_quality", "codec_preference", "audio_track_preference", "audio_leveling_mode", "default_coin_number", "default_play_mode", "playback_end_action", "playback_speed", "remember_playback_speed", "resume_playback", "video_aspect_ratio", "video_scale_mode")
    PreferenceResetScope.LIVE -> listOf("auto_reconnect_live", "live_default_quality", "live_default_line_index", "live_aspect_ratio")
    PreferenceResetScope.CONTROL -> listOf("remote_seek_seconds", "touch_seek_seconds", "controls_hide_seconds", "show_page_buttons", "show_seek_buttons", "show_danmaku_button", "show_bottom_progress", "double_tap_to_seek_enabled", "continuous_fast_forward", "confirm_playback_exit", "simple_key_mode")
    PreferenceResetScope.DANMAKU -> listOf("danmaku_enabled", "danmaku_opacity", "danmaku_density", "danmaku_scroll_enabled", "danmaku_top_enabled", "danmaku_bottom_enabled", "danmaku_color_enabled", "danmaku_smart_filter_level", "danmaku_exact_blocked_words", "danmaku_contains_blocked_words", "danmaku_size_scale", "danmaku_speed_scale", "danmaku_screen_area_percent", "danmaku_low_power_mode", "danmaku_outline_enabled")
    PreferenceResetScope.SUBTITLE -> listOf("subtitle_language", "subtitle_secondary_language", "subtitle_mode", "subtitle_font_size", "subtitle_bg_alpha", "subtitle_outline_enabled", "ai_subtitle_auto")
    PreferenceResetScope.STORAGE -> listOf("image_cache_limit_mb")
}

/**
 * The first set that contains the name picks the typed key to remove. A name found in no set
 * matches no branch and is ignored without error, so a misspelled key leaves the stored value in
 * place.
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
 * If value is null, the split is skipped and orEmpty returns an empty list. Otherwise each line
 * becomes one entry; for example, "a\nb" gives ["a", "b"]. The entries then pass through
 * DanmakuKeywordRules.normalize.
 */
internal fun readDanmakuWordRules(value: String?): List<String> =
    value?.split('\n')?.let { DanmakuKeywordRules.normalize(it) }.orEmpty()

/**
 * This writes the format readDanmakuWordRules reads. The words are normalized, then joined with
 * '\n'; for example, ["a", "b"] gives "a\nb".
 */
internal fun writeDanmakuWordRules(words: List<String>): String =
    DanmakuKeywordRules.normalize(words).joinToString("\n")

/**
 * These defaults are used whenever no stored value replaces them. For imageCacheLimitMb, 0 is not
 * one of 100, 300 or 500, so imageCacheQuotaBytes takes its automatic branch. With 2000 MB usable,
 * that gives min(40 MB, 250 MB) = 40 MB. This is below the 200 MB tenth-of-space cap and at least
 * 10 MB, so the quota is 40 MB. With only 100 MB usable, the result would be 2 MB, which is under
 * 10 MB, so the function returns null.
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
