/*
 * Summarizes a cleanup run; bytesReleased clamps to zero when bytesAfter exceeds bytesBefore.
 */
package com.example.bilitv.feature.settings

import kotlin.ranges.coerceAtLeast

data class CacheCleanupResult(
    val bytesBefore: Long,
    val bytesAfter: Long,
    val failedPaths: List<String>,
    val entries: Int
) {
    val bytesReleased: Long
        get() = (bytesBefore - bytesAfter).coerceAtLeast(0L)
}
