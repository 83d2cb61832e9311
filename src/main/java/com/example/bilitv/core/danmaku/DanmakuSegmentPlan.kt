/*
 * Maps a position to a 1-based segment index, clamped to valid segments.
 */
package com.example.bilitv.core.danmaku

data class DanmakuSegmentPlan(
    val pageSizeMs: Long,
    val totalSegments: Int,
) {
    fun segmentFor(positionMs: Long): Int = (positionMs / pageSizeMs).toInt().coerceIn(0, totalSegments - 1) + 1
}
