/*
 * Keeps at most maxEntries parsed subtitle timelines in least-recently-used order; the
 * LinkedHashMap uses access order, so both get and put refresh an entry, and put evicts from the
 * oldest end.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.subtitle.SubtitleCueTimeline

internal class SubtitleTimelineCache(private val maxEntries: Int = 3) {
    init {
        // A zero or negative size throws IllegalArgumentException.
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    private val entries = LinkedHashMap<SubtitleTimelineCacheKey, SubtitleCueTimeline>(
        maxEntries,
        0.75f,
        true
    )

    fun get(key: SubtitleTimelineCacheKey): SubtitleCueTimeline? = entries[key]

    fun put(key: SubtitleTimelineCacheKey, timeline: SubtitleCueTimeline) {
        entries[key] = timeline
        // 按访问顺序淘汰最久未使用的条目
        while (entries.size > maxEntries) {
            val iterator = entries.entries.iterator()
            iterator.next()
            iterator.remove()
        }
    }

    fun clear() {
        entries.clear()
    }
}
