/*
 * Converts a UGC season DTO into a VideoCollection. It flattens every section into one episode
 * list, keeps only episodes whose ids, BV string and embedded arc and page data agree with the
 * episode itself, and maps the survivors into items with defaults for missing fields. Duplicate
 * items are then removed. A separate flag compares the raw, kept and reported episode counts to
 * decide whether the collection is complete.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoCollectionItem
import com.example.bilitv.core.network.dto.UgcSeasonDto

/**
 * Maps B 站 UGC season collections, dropping episodes that fail validation.
 */
internal fun UgcSeasonDto.toVideoCollection(): VideoCollection? {
    // A season without a positive id or owner mid yields null rather than a partial collection.
    if (id <= 0 || mid <= 0) return null
    val seasonSections = sections
    val rawEpisodes = seasonSections.orEmpty()
        .flatMap { section -> section.episodes.orEmpty() }

    val candidates = rawEpisodes.mapNotNull { episode ->
        val arc = episode.arc
        val page = episode.page
        val arcPages = episode.pages
        // matches needs the whole string to fit, so the BV string must be exactly twelve
        // characters: the two letters followed by ten ASCII letters or digits.
        val bvidValid = episode.bvid.matches(Regex("BV[0-9A-Za-z]{10}"))
        // An episode is dropped when any of its ids is not positive, when it points at another
        // season, or when its arc, page or pages disagree with its own aid or cid. A null arc,
        // page or pages list is not held against it, but a pages list that lacks the cid is.
        if (episode.id <= 0 || episode.aid <= 0 || episode.cid <= 0 ||
            !bvidValid ||
            episode.seasonId != id ||
            arc?.aid != null && arc.aid != episode.aid ||
            page?.cid != null && page.cid != episode.cid ||
            arcPages?.any { it.cid == episode.cid } == false
        ) {
            return@mapNotNull null
        }
        VideoCollectionItem(
            id = episode.id,
            video = VideoCard(
                bvid = episode.bvid,
                title = episode.title.ifBlank { arc?.title.orEmpty() },
                coverUrl = arc?.pic.orEmpty(),
                duration = arc?.duration?.coerceAtLeast(0L) ?: 0L,
                viewCount = arc?.stat?.view?.coerceAtLeast(0L) ?: 0L,
                ownerName = arc?.author?.name.orEmpty(),
                aid = episode.aid,
                publishedAtEpochSeconds = arc?.pubdate?.takeIf { it > 0 } ?: 0L,
            ),
            cid = episode.cid,
        )
    }.distinctBy { item -> item.id }
        .distinctBy { item -> item.video.bvid to item.cid }

    // A negative or missing episodeCount becomes null, and null never equals a size, so the
    // collection is then incomplete. Example: 5 raw episodes and a count of 5, with one episode
    // dropped by validation or dedup, leaves 4 candidates, so isComplete is false.
    val expectedCount = episodeCount?.takeIf { it >= 0 }
    // The collection is complete only when every episode was present and valid
    val totalMatches = seasonSections != null &&
        seasonSections.all { it.episodes != null } &&
        expectedCount == rawEpisodes.size &&
        candidates.size == rawEpisodes.size &&
        rawEpisodes.all { episode ->
            episode.page?.cid == episode.cid ||
                episode.pages?.any { it.cid == episode.cid } == true
        }

    return VideoCollection(
        id = id,
        title = title,
        ownerMid = mid,
        items = candidates,
        totalCount = expectedCount,
        isComplete = totalMatches,
    )
}
