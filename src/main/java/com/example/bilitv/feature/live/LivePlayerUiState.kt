/*
 * Holds one immutable snapshot of everything the live player screen shows: playback status,
 * danmaku settings and messages, quality and line menus, aspect ratio, stream switching and saved
 * preferences.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.danmaku.ActiveDanmaku
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.model.LivePlaybackLineOption
import com.example.bilitv.core.model.LiveQualityOption
import com.example.bilitv.core.model.VideoAspectRatio

/**
 * All fields are vals, so any change means building a new instance, usually with copy(), and
 * equality compares every field. The defaults describe a screen that is still loading: nothing is
 * playing and the stream is not ready. Danmaku starts on, at 0.80 opacity, over 8 lanes and half
 * the screen, with its connection marked DISABLED. Both quality numbers start at 0, and every line
 * id and focus value starts as null.
 */
data class LivePlayerUiState(
    val loading: Boolean = true,
    val roomTitle: String = "",
    val playing: Boolean = false,
    val error: String? = null,
    val controlsVisible: Boolean = false,
    val danmakuEnabled: Boolean = true,
    val danmakuOpacity: Float = 0.80f,
    val danmakuLaneCount: Int = 8,
    val danmakuScreenAreaPercent: Int = 50,
    val danmakuLowPowerMode: Boolean = false,
    val danmakuOutlineEnabled: Boolean = true,
    val danmakuConnection: LiveDanmakuConnectionState = LiveDanmakuConnectionState.DISABLED,
    val activeDanmaku: List<ActiveDanmaku> = emptyList(),
    val liveQualityOptions: List<LiveQualityOption> = emptyList(),
    val currentLiveQuality: Int = 0,
    val qualityMenuVisible: Boolean = false,
    val focusedLiveQuality: Int? = null,
    val liveQualityFallbackMessage: String? = null,
    val liveLineOptions: List<LivePlaybackLineOption> = emptyList(),
    val currentLiveLineId: String? = null,
    val selectedLiveLineId: String? = null,
    val lineMenuVisible: Boolean = false,
    val focusedLiveLineId: String? = null,
    val liveLineFallbackMessage: String? = null,
    val sourceVideoAspectRatio: Float? = null,
    val liveAspectRatio: VideoAspectRatio = VideoAspectRatio.AUTO,
    val streamReady: Boolean = false,
    val requestedLiveQuality: Int = 0,
    val streamSwitchInProgress: Boolean = false,
    val streamSwitchError: String? = null,
    val preferences: UserPreferences = UserPreferences(),
    val preferenceSaving: Boolean = false,
    val preferenceError: String? = null
)
