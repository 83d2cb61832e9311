/*
 * Serializable search-result record whose derived stableId keys season results apart from plain
 * videos.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchItem(
    val bvid: String,
    val title: String,
    val coverUrl: String,
    val description: String,
    val viewCount: Long,
    val ownerName: String,
    val publishedAtEpochSeconds: Long = 0L,
    val durationSeconds: Long = 0L,
    val seasonId: Long? = null
) {
    /**
     * Example: seasonId 42 gives "pgc:42"; a null, zero or negative seasonId falls back to
     * "video:" plus bvid.
     */
    val stableId: String get() = if (seasonId != null && seasonId > 0L) "pgc:$seasonId" else "video:$bvid"
}
