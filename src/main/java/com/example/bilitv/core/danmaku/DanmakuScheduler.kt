/*
 * Keeps loaded danmaku in a pool without duplicates and publishes the ones on screen at a given
 * playback position through a StateFlow. addDanmaku gives each new item a lane once, in arrival
 * order. Each update call filters the whole pool by each item's display window and replaces the
 * published list. clear resets the pool, the lanes and the output together.
 */
package com.example.bilitv.core.danmaku

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DanmakuScheduler {
    private var segmentPlan: DanmakuSegmentPlan? = null
    private val _activeDanmaku = MutableStateFlow<List<ActiveDanmaku>>(emptyList())
    val activeDanmaku: StateFlow<List<ActiveDanmaku>> = _activeDanmaku

    private val maxActive = 80
    private val scrollingDurationMs = 32_000L
    private val fixedDurationMs = 4_000L
    private val maxLaneCount = 16
    private val danmakuPool = mutableListOf<DanmakuItem>()
    private val lanes = linkedMapOf<DanmakuItem, Int>()

    fun setSegmentPlan(plan: DanmakuSegmentPlan) {
        segmentPlan = plan
    }

    fun addDanmaku(items: List<DanmakuItem>) {
        items.forEach { item ->
            if (item !in lanes) {
                // Lanes cycle by the count of distinct items, so the 17th item goes back to lane
                // 0. Items already present by equality are skipped.
                lanes[item] = lanes.size % maxLaneCount
                danmakuPool += item
            }
        }
    }

    fun update(positionMs: Long) {
        // Sorting by time and then taking the last entries keeps the 80 newest items when more are
        // visible.
        val activeItems = danmakuPool.filter { item ->
            val duration = if (item.mode == DanmakuMode.TOP || item.mode == DanmakuMode.BOTTOM) fixedDurationMs else scrollingDurationMs
            // Visible from timeMs through timeMs plus duration. At 10000 ms an item at 0 ms is
            // shown if scrolling but not if top.
            positionMs - duration <= item.timeMs && item.timeMs <= positionMs
        }.sortedBy { it.timeMs }.takeLast(maxActive)
        _activeDanmaku.value = activeItems.map {
            ActiveDanmaku(
                id = it.id,
                text = it.text,
                lane = lanes.getValue(it),
                startTimeMs = it.timeMs,
                durationMs = if (it.mode == DanmakuMode.TOP || it.mode == DanmakuMode.BOTTOM) fixedDurationMs else scrollingDurationMs,
                color = it.color,
                mode = it.mode,
                fontSize = it.fontSize,
                weight = it.weight,
            )
        }
    }

    fun clear() {
        danmakuPool.clear()
        lanes.clear()
        _activeDanmaku.value = emptyList()
    }
}
