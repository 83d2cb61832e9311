package com.example.bilitv.core.danmaku

/**
 * Keeps each danmaku in the lane it was first given for as long as it is retained.
 *
 * A null lane means no lane fit the item when it was first placed, or its lane
 * stopped fitting later.
 */
internal class DanmakuLaneAllocator {
    /**
     * Keyed by data-class equality, so items equal in every field share one placement.
     */
    private val placements = mutableMapOf<ActiveDanmaku, Int?>()

    fun retain(items: List<ActiveDanmaku>) {
        placements.keys.retainAll(items.toSet())
    }

    fun clear() {
        placements.clear()
    }

    fun place(
        item: ActiveDanmaku,
        preferred: Int,
        laneCount: Int,
        fits: (Int) -> Boolean,
    ): Int? {
        if (placements.containsKey(item)) {
            val existing = placements[item]
            // A null placement stays null until retain or clear removes it.
            if (existing == null || existing !in 0 until laneCount || !fits(existing)) {
                placements[item] = null
                return null
            }
            return existing
        }
        // Wraps from preferred: with four lanes and preferred 3, tries 3, 0, 1, 2.
        val selected = (0 until laneCount)
            .map { (preferred + it).mod(laneCount) }
            .firstOrNull(fits)
        placements[item] = selected
        return selected
    }
}
