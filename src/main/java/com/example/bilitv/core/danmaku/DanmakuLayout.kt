/*
 * Holds a danmaku band's vertical bounds, lane count and lane height.
 */
package com.example.bilitv.core.danmaku

internal data class DanmakuLayout(
    val topPx: Float,
    val bottomPx: Float,
    val laneCount: Int,
    val laneHeightPx: Float,
)
