/*
 * Holds a paged load of a video collection seeded from a VideoCollection, with the items so far,
 * the next cursor, the used cursors and the known total. progress reports counts, and
 * completedCollection produces the finished collection.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoCollectionItem
import com.example.bilitv.core.model.VideoDetail

data class CollectionPageLoad(
    val seed: VideoCollection,
    val detail: VideoDetail,
    val requestedBvid: String,
    val requestedCid: Long?,
    val items: List<VideoCollectionItem> = emptyList(),
    val nextAid: Long? = 0L,
    val totalCount: Int? = seed.totalCount,
    val title: String = seed.title,
    val usedCursors: Set<Long> = emptySet()
) {
    fun progress(loading: Boolean): CollectionLoadProgress = CollectionLoadProgress(
        loadedCount = items.size,
        totalCount = totalCount,
        loading = loading
    )

    fun completedCollection(): VideoCollection {
        // Completion needs no next cursor, an item count equal to the total, and at least one
        // item. Otherwise require throws IllegalArgumentException.
        require(nextAid == null && totalCount == items.size && items.isNotEmpty()) { "合集目录尚未完整" }
        return seed.copy(title = title, items = items, totalCount = totalCount, isComplete = true)
    }
}
