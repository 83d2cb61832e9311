/*
 * Holds on-screen danmaku items together with a playback position in milliseconds.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.danmaku.ActiveDanmaku

internal data class PlayerDanmakuOverlayState(
    val activeDanmaku: List<ActiveDanmaku> = emptyList(),
    val positionMs: Long = 0L,
)
