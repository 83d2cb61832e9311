/*
 * Finds the subtitle text showing at a playback time. Valid cues are sorted by start then
 * originalOrder, with a running maximum end kept per index; textAt binary-searches past the cues
 * already started, walks back while that maximum exceeds the target, and joins overlapping
 * non-blank cues.
 */
package com.example.bilitv.core.subtitle

class SubtitleCueTimeline(cues: List<SubtitleCue>) {
    private val sortedCues: List<SubtitleCue> =
        cues
            .filter { it.startUs >= 0 && it.endUs > it.startUs }
            .sortedWith(compareBy<SubtitleCue> { it.startUs }.thenBy { it.originalOrder })
    /**
     * Non-decreasing, so once it falls to the target no earlier cue can still cover it.
     */
    private val prefixMaxEndUs: LongArray =
        LongArray(sortedCues.size).also { result ->
            var maxEndUs = Long.MIN_VALUE
            sortedCues.forEachIndexed { index, cue ->
                maxEndUs = maxOf(maxEndUs, cue.endUs)
                result[index] = maxEndUs
            }
        }

    fun textAt(positionMs: Long): String {
        if (sortedCues.isEmpty()) return ""

        val clampedMs = positionMs.coerceAtLeast(0L)
        // Saturate instead of overflowing when converting to microseconds
        val target = if (clampedMs > Long.MAX_VALUE / 1000L) Long.MAX_VALUE else clampedMs * 1000L

        // Index of the first cue whose start lies after the target
        var low = 0
        var high = sortedCues.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (sortedCues[mid].startUs <= target) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        // Example: starts 0, 2000 and 5000 with target 3000 give 2, so the scan begins at index 1.
        val firstStartAfter = low

        val activeCues = ArrayList<SubtitleCue>()
        for (index in firstStartAfter - 1 downTo 0) {
            // No earlier cue can still be running once the prefix maximum end is reached
            if (prefixMaxEndUs[index] <= target) break
            val cue = sortedCues[index]
            if (target < cue.endUs && cue.text.isNotBlank()) {
                activeCues += cue
            }
        }

        // Cues were collected newest first, so reversing restores start order; the result is empty
        // when nothing is active.
        return activeCues
            .asReversed()
            .joinToString(separator = "\n") { it.text }
    }
}
