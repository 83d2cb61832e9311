/*
 * Picks which items onDraw considers and how long to wait before the next frame, with cheaper
 * choices in low-power mode.
 */
package com.example.bilitv.core.danmaku

object DanmakuRenderPolicy {
    const val MAX_LOW_POWER_ACTIVE = 40
    const val LOW_POWER_FRAME_DELAY_MS = 33L

    fun visibleItems(items: List<ActiveDanmaku>, lowPowerMode: Boolean): List<ActiveDanmaku> {
        val prepared = items.sortedBy { it.startTimeMs }
        // After sorting by start time, takeLast keeps the 40 latest-starting items.
        return if (lowPowerMode) prepared.takeLast(MAX_LOW_POWER_ACTIVE) else prepared
    }

    fun nextFrameDelayMs(lowPowerMode: Boolean): Long? {
        return if (lowPowerMode) LOW_POWER_FRAME_DELAY_MS else null
    }
}
