/*
 * Converts watch-later and favorite-folder records into VideoCard models, turning a missing view
 * count, owner or publish time into zero or an empty name.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.FavoriteMediaDto
import com.example.bilitv.core.network.dto.WatchLaterItemDto

internal fun WatchLaterItemDto.toVideoCard(): VideoCard = VideoCard(
    bvid = bvid,
    aid = aid,
    title = title,
    coverUrl = pic,
    duration = duration,
    viewCount = stat?.view ?: 0L,
    ownerName = owner?.name.orEmpty(),
    publishedAtEpochSeconds = pubdate?.takeIf { it > 0L } ?: 0L,
)

internal fun FavoriteMediaDto.toVideoCard(): VideoCard? {
    // A missing type throws IllegalArgumentException instead of returning null.
    val mediaType = requireNotNull(type) { "收藏条目缺少内容类型" }
    // Only type 2 entries become cards; other types return null so callers can skip them.
    if (mediaType != 2) return null
    val archiveAid = id
    // Needs a positive aid or a well-formed bvid, otherwise throws.
    require(archiveAid > 0L || bvid.matches(Regex("BV[0-9A-Za-z]{10}"))) { "收藏视频缺少有效稿件身份" }
    // A malformed bvid becomes empty: "abc" with aid 5 yields bvid "" and aid 5.
    val normalizedBvid = bvid.takeIf { it.matches(Regex("BV[0-9A-Za-z]{10}")) }.orEmpty()
    return VideoCard(
        bvid = normalizedBvid,
        aid = archiveAid,
        title = title,
        coverUrl = cover,
        duration = duration,
        viewCount = 0L,
        ownerName = upper?.name.orEmpty(),
        publishedAtEpochSeconds = pubtime?.takeIf { it > 0L } ?: 0L,
    )
}
