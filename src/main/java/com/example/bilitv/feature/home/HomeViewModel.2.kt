package com.example.bilitv.feature.home

import com.example.bilitv.core.model.VideoCard

/**
 * Prefers bvid, else the "aid:"-prefixed aid; null when neither is set.
 */
internal fun homeCategoryVideoKey(card: VideoCard): String? {
    return when {
        card.bvid.isNotBlank() -> card.bvid
        card.aid > 0L -> "aid:${card.aid}"
        else -> null
    }
}

internal fun mergeContinueWatching(
    existing: List<ContinueWatchingItem>,
    fresh: List<ContinueWatchingItem>
): List<ContinueWatchingItem> {
    if (existing.isEmpty()) return fresh
    val existingByContent = existing.associateBy { it.checkpoint.contentKey }
    // Keeps fresh order and entries; an older video is reused only when fresh lacks its cover or
    // titles itself by bvid.
    return fresh.map { item ->
        val restored = existingByContent[item.checkpoint.contentKey] ?: return@map item
        val preserveSeededCover = item.video.coverUrl.isBlank() && restored.video.coverUrl.isNotBlank()
        val preserveSeededTitle = item.video.title == item.video.bvid &&
            restored.video.title.isNotBlank() &&
            restored.video.title != restored.video.bvid
        if (preserveSeededCover || preserveSeededTitle) {
            item.copy(video = restored.video)
        } else {
            item
        }
    }
}
