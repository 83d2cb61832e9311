/*
 * Turns view height, screen-area percentage and a requested lane count into band bounds and lanes.
 */
package com.example.bilitv.core.danmaku

import com.example.bilitv.core.model.DanmakuScreenArea
import kotlin.math.floor

/**
 * Computes the vertical danmaku geometry for a view.
 */
internal object DanmakuLayoutPolicy {
    fun calculate(
        viewHeightPx: Int,
        screenAreaPercent: Int,
        requestedLaneCount: Int,
        minimumLaneHeightPx: Float,
    ): DanmakuLayout {
        // A zero-height view gets an empty band with one lane.
        if (viewHeightPx <= 0) {
            return DanmakuLayout(topPx = 0f, bottomPx = 0f, laneCount = 1, laneHeightPx = 0f)
        }
        val usableHeightPx = viewHeightPx * DanmakuScreenArea.fraction(screenAreaPercent)
        // Lanes are at least 1px but never taller than the band.
        val laneHeightPx = minOf(usableHeightPx, minimumLaneHeightPx.coerceAtLeast(1f))
        val maximumLaneCount = floor(usableHeightPx / laneHeightPx).toInt().coerceAtLeast(1)
        // A 1000px view at fraction 0.5 with 40px lanes caps requests at 12 lanes.
        val laneCount = requestedLaneCount.coerceAtLeast(1).coerceAtMost(maximumLaneCount)
        val bottomPx = 0f + usableHeightPx
        return DanmakuLayout(topPx = 0f, bottomPx = bottomPx, laneCount = laneCount, laneHeightPx = laneHeightPx)
    }
}
