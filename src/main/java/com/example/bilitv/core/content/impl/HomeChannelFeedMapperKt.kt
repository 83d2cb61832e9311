/*
 * Builds the query for one page of a home channel feed and turns the response into a PageResult of
 * VideoCards, paging by display_id. Code 62013 yields an empty final page, while other non-zero
 * codes or missing archives throw ApiResponseException. Archives that are not av entries or lack a
 * title and an identity are dropped.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.ApiResponseException
import com.example.bilitv.core.network.dto.HomeChannelArchive
import com.example.bilitv.core.network.dto.HomeChannelFeedData

internal fun homeChannelFeedQuery(rid: Int, displayId: Int): Map<String, String> {
    // Both values must be positive, or require throws IllegalArgumentException.
    require(rid > 0 && displayId > 0) { "频道或页次无效" }
    return mapOf(
        "from_region" to rid.toString(),
        "display_id" to displayId.toString(),
        "request_cnt" to "15",
        "device" to "web",
        "plat" to "30",
    )
}

internal fun mapHomeChannelFeed(response: BiliEnvelope<HomeChannelFeedData>, displayId: Int): PageResult<VideoCard> {
    require(displayId > 0)
    if (response.code == 62013) return PageResult(items = emptyList(), nextKey = null, hasMore = false)
    if (response.code != 0) {
        throw ApiResponseException("home.channel_feed", "business code ${response.code}")
    }
    val archives = response.data?.archives
        ?: throw ApiResponseException("home.channel_feed", "missing archives")
    val items = archives.mapNotNull(::mapHomeChannelVideoCard)
    // A non-empty page in which every archive was dropped counts as a failure, not as an empty
    // page.
    if (archives.isNotEmpty() && items.isEmpty()) {
        throw ApiResponseException("home.channel_feed", "no playable archive identities")
    }
    // Any non-empty page allows another request, and the MAX_VALUE check keeps displayId + 1 from
    // overflowing; page 3 gives nextKey "4".
    val hasMore = archives.isNotEmpty() && displayId < Int.MAX_VALUE
    return PageResult(
        items = items,
        nextKey = (displayId + 1).takeIf { hasMore }?.toString(),
        hasMore = hasMore,
    )
}

internal fun mapHomeChannelVideoCard(archive: HomeChannelArchive): VideoCard? {
    // A blank goto counts as a video, and any value other than av is skipped.
    if (archive.goto.isNotBlank() && archive.goto != "av") return null
    val bvid = archive.bvid.trim().takeIf { it.matches(Regex("BV[0-9A-Za-z]{10}")) }.orEmpty()
    val aid = archive.aid.takeIf { it > 0 } ?: 0L
    // A card is kept only with a non-blank title and either a well-formed BV id or a positive aid.
    if (archive.title.trim().isBlank() || bvid.isBlank() && aid <= 0) return null
    return VideoCard(
        bvid = bvid,
        title = archive.title.trim(),
        coverUrl = archive.cover.trim().replaceFirst(Regex("^http://"), "https://"),
        duration = archive.duration.coerceAtLeast(0),
        ownerName = archive.author?.name.orEmpty(),
        aid = aid,
        publishedAtEpochSeconds = archive.pubdate.coerceAtLeast(0),
        viewCount = (archive.stat?.view ?: 0L).coerceAtLeast(0),
    )
}
