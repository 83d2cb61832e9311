package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.VideoCard

private const val MAX_EMPTY_CREATOR_PAGES_PER_REQUEST = 3

internal fun mergeCreatorVideos(
    existing: List<VideoCard>,
    next: List<VideoCard>,
): List<VideoCard> {
    // Earlier cards win on duplicate keys; cards without a usable key are dropped.
    return (existing + next)
        .filter { upSpaceVideoKey(it) != null }
        .distinctBy(::upSpaceVideoKey)
}

internal fun creatorCollectionKey(key: CreatorCollectionId): String = "${key.kind.name}:${key.id}"

/**
 * Prefers bvid, then positive aid, then positive seasonId; a blank bvid with aid 42 gives
 * "aid:42".
 */
internal fun upSpaceVideoKey(card: VideoCard): String? {
    val seasonId = card.seasonId
    return when {
        card.bvid.isNotBlank() -> "bvid:${card.bvid}"
        card.aid > 0 -> "aid:${card.aid}"
        seasonId != null && seasonId > 0 -> "season:$seasonId"
        else -> null
    }
}
