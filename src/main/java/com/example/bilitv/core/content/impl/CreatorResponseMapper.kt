/*
 * Checks creator-space responses against the request and turns them into model objects for a
 * creator's profile, collections and collection videos, throwing IllegalArgumentException through
 * require when identity, page or required fields do not match. Collection and video pages share
 * creatorResponsePage and creatorHasMore for page validation and paging.
 * supplementCreatorFollowerCount can fill a follower count that the profile mapping left null.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.CreatorCollection
import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.model.CreatorProfile
import com.example.bilitv.core.model.PagedCreatorCollections
import com.example.bilitv.core.model.PagedVideoCards
import com.example.bilitv.core.network.dto.CreatorCardData
import com.example.bilitv.core.network.dto.CreatorCollectionPageDto
import com.example.bilitv.core.network.dto.CreatorCollectionVideosData
import com.example.bilitv.core.network.dto.CreatorCollectionsData
import com.example.bilitv.core.network.dto.SpaceArcItem
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The card's mid may arrive as any JSON element; a non-primitive or non-numeric mid, or a
 * non-positive requestedMid, fails the identity check.
 */
internal fun mapCreatorProfile(data: CreatorCardData, requestedMid: Long): CreatorProfile {
    val card = requireNotNull(data.card) { "UP 资料响应缺少名片" }
    val returnedMid = (card.mid as? JsonPrimitive)?.longOrNull
    require(requestedMid > 0 && returnedMid == requestedMid) { "UP 资料编号不匹配" }
    val name = card.name.trim()
    require(name.isNotEmpty()) { "UP 资料响应缺少名称" }
    // followerCount prefers data.follower and falls back to card.fans, with negatives treated as
    // absent; for example, follower -1 and fans 500 gives 500.
    return CreatorProfile(
        mid = requestedMid,
        name = name,
        faceUrl = card.face.trim(),
        description = card.sign.trim(),
        followerCount = data.follower?.takeIf { it >= 0 } ?: card.fans?.takeIf { it >= 0 },
        videoCount = data.archiveCount?.takeIf { it >= 0 },
    )
}

/** Fills in a missing follower count; a failed load leaves it null rather than zero. */
internal suspend fun supplementCreatorFollowerCount(
    profile: CreatorProfile,
    load: suspend () -> Long?,
): CreatorProfile {
    // A known count is returned as is, so load is not called.
    if (profile.followerCount != null) return profile
    val count = try {
        load()
    } catch (cause: CancellationException) {
        // Cancellation is rethrown before the generic catch, so coroutine cancellation is not
        // swallowed.
        throw cause
    } catch (_: Exception) {
        return profile.copy(followerCount = null)
    }
    // A null or negative loaded count also leaves the count null.
    return profile.copy(followerCount = count?.takeIf { it >= 0 })
}

internal fun mapCreatorCollections(
    data: CreatorCollectionsData,
    mid: Long,
    requestedPage: Int,
    pageSize: Int,
): PagedCreatorCollections {
    val itemLists = requireNotNull(data.itemsLists) { "UP 合集响应缺少列表" }
    // Either list may be empty, but at least one of them must be present.
    require(itemLists.seasonsList != null || itemLists.seriesList != null) {
        "UP 合集响应缺少合集与系列字段"
    }
    // Seasons come before series, so distinctBy keeps the first entry for a repeated key.
    val typed = itemLists.seasonsList.orEmpty().map { CreatorCollectionKind.SEASON to it } +
        itemLists.seriesList.orEmpty().map { CreatorCollectionKind.SERIES to it }
    // Items without meta are dropped, but any meta owned by another mid fails the whole page.
    val collections = typed.mapNotNull { (kind, item) ->
        item.meta?.let { meta ->
            require(mid > 0 && meta.mid == mid) { "UP 合集所属账号不匹配" }
            val id = if (kind == CreatorCollectionKind.SEASON) meta.seasonId else meta.seriesId
            // An empty name falls back to the title; a missing id or name drops the item.
            val name = meta.name.trim().ifEmpty { meta.title.trim() }
            if (id <= 0 || name.isEmpty()) null
            else CreatorCollection(CreatorCollectionId(kind, id), name, meta.cover, meta.description, meta.total?.takeIf { it >= 0 })
        }
    }.distinctBy { it.key }
    // An empty raw list is allowed, but a non-empty list in which every item was dropped is an
    // error.
    require(typed.isEmpty() || collections.isNotEmpty()) { "UP 合集列表条目无法识别" }
    val responsePage = creatorResponsePage(itemLists.page, requestedPage)
    return PagedCreatorCollections(
        items = collections,
        hasMore = creatorHasMore(itemLists.page, requestedPage, pageSize, typed.size),
        page = responsePage,
        totalCount = itemLists.page?.total?.takeIf { it >= 0L },
    )
}

internal fun mapCreatorCollectionVideos(
    data: CreatorCollectionVideosData,
    mid: Long,
    collection: CreatorCollectionId,
    requestedPage: Int,
    pageSize: Int,
): PagedVideoCards {
    // Only season collections have their identity checked against meta; series responses are not
    // checked.
    require(mid > 0 && collection.id > 0) { "UP 合集编号无效" }
    if (collection.kind == CreatorCollectionKind.SEASON) {
        val meta = requireNotNull(data.meta) { "合集视频响应缺少合集身份" }
        require(meta.mid == mid && meta.seasonId == collection.id) { "合集视频身份不匹配" }
    }
    val expectedTotal = data.page?.total?.takeIf { it >= 0 }
    // The archive list may be missing only when the page total is exactly 0.
    require(data.archives != null || expectedTotal == 0L) { "合集视频响应缺少稿件列表" }
    val archives = data.archives.orEmpty()
    // Each archive is reshaped into a SpaceArcItem so that mapUpSpaceVideoCard can map it, and
    // null results are dropped.
    val cards = archives.mapNotNull { archive ->
        mapUpSpaceVideoCard(SpaceArcItem(
            bvid = archive.bvid,
            title = archive.title,
            pic = archive.pic,
            author = archive.owner?.name.orEmpty(),
            duration = archive.duration,
            created = archive.pubdate,
            aid = archive.aid,
            play = archive.stat?.let { JsonPrimitive(it.view) },
        ))
    }
    require(archives.isEmpty() || cards.isNotEmpty()) { "合集视频稿件标识或标题无法识别" }
    // Paging counts the raw archives, not the mapped cards.
    return PagedVideoCards(cards, creatorHasMore(data.page, requestedPage, pageSize, archives.size))
}

private fun creatorResponsePage(page: CreatorCollectionPageDto?, requestedPage: Int): Int {
    require(requestedPage > 0) { "UP 空间页码无效" }
    // pageNumber is used first, then num, then the requested page; for example, a request for page
    // 2 with pageNumber 0 and num 3 resolves to 3 and throws.
    val responsePage = page?.pageNumber?.takeIf { it > 0 }
        ?: page?.num?.takeIf { it > 0 }
        ?: requestedPage
    require(responsePage == requestedPage) { "UP 空间响应页码不匹配" }
    return responsePage
}

private fun creatorHasMore(
    page: CreatorCollectionPageDto?,
    requestedPage: Int,
    pageSize: Int,
    rawItemCount: Int,
): Boolean {
    // Page validation runs here as well, so video pages get the same check.
    val responsePage = creatorResponsePage(page, requestedPage)
    val responseSize = page?.pageSize?.takeIf { it > 0 }
        ?: page?.size?.takeIf { it > 0 }
        ?: pageSize.coerceAtLeast(1)
    val total = page?.total?.takeIf { it >= 0L }
    // With a total, page 2 of size 20 has more when total is 45 (40 < 45) and none when it is 40.
    // Without a total, a full page counts as having more.
    return if (total != null) responsePage.toLong() * responseSize < total else rawItemCount >= responseSize
}
