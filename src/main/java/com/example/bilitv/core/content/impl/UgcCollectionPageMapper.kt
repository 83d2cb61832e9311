/*
 * Builds request queries for a user-uploaded video collection's directory and its paged entries,
 * then checks the responses against the known collection and maps one page into a
 * VideoCollectionPage. loadVideoCollectionPage calls loadInfo, validates the directory, then calls
 * loadResources and passes both results to mapUgcCollectionPage, which validates the directory
 * again before checking the page. Any mismatch in identity, title, totals, cursor position or
 * entries throws IllegalArgumentException instead of returning partial data. The cursor is the aid
 * of the last item on the previous page, and zero means the first page.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoCollectionItem
import com.example.bilitv.core.model.VideoCollectionPage
import com.example.bilitv.core.network.dto.UgcCollectionInfoDto
import com.example.bilitv.core.network.dto.UgcCollectionResourcesDto
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Also sets the most resources mapUgcCollectionPage accepts from one response; a longer list is
 * rejected.
 */
internal const val UGC_COLLECTION_PAGE_SIZE = 20

internal fun ugcCollectionInfoQuery(collectionId: Long): Map<String, String> {
    require(collectionId > 0) { "合集编号无效" }
    return mapOf(
        "type" to "8",
        "biz_id" to collectionId.toString(),
    )
}

/**
 * An afterAid of 0 is allowed here, and mapUgcCollectionPage pairs it only with a page whose first
 * index is 0.
 */
internal fun ugcCollectionPageQuery(collectionId: Long, afterAid: Long): Map<String, String> {
    require(collectionId > 0 && afterAid >= 0) { "合集分页游标无效" }
    return mapOf(
        "type" to "8",
        "biz_id" to collectionId.toString(),
        "oid" to afterAid.toString(),
        "otype" to "2",
        "ps" to UGC_COLLECTION_PAGE_SIZE.toString(),
        "mobi_app" to "web",
        "sort_field" to "4",
        "desc" to "false",
        "direction" to "false",
        "with_current" to "false",
    )
}

/** 先加载并校验合集目录，再加载一页条目并映射为分页结果。 */
internal suspend fun loadVideoCollectionPage(
    collection: VideoCollection,
    afterAid: Long,
    loadInfo: suspend () -> UgcCollectionInfoDto,
    loadResources: suspend () -> UgcCollectionResourcesDto,
): VideoCollectionPage {
    require(collection.id > 0 && collection.ownerMid > 0 && afterAid >= 0) { "合集分页身份无效" }
    // Each suspend load is followed by ensureActive, so a cancelled coroutine stops before it
    // validates or sends the next request.
    val info = loadInfo()
    currentCoroutineContext().ensureActive()
    // Checking the directory before loadResources means no page is fetched for a directory that no
    // longer matches.
    validateUgcCollectionInfo(info, collection)
    val resources = loadResources()
    currentCoroutineContext().ensureActive()
    // The final ensureActive drops the mapped result if the coroutine was cancelled while mapping
    // ran.
    return mapUgcCollectionPage(
        info = info,
        data = resources,
        collection = collection,
        afterAid = afterAid,
    ).also { currentCoroutineContext().ensureActive() }
}

/** 校验合集目录与当前合集身份、标题和总数一致，返回目录总数。 */
private fun validateUgcCollectionInfo(info: UgcCollectionInfoDto, collection: VideoCollection): Int {
    // Both the collection id and the owner mid must match, so a directory with the right id but
    // another owner still throws.
    if (info.id != collection.id || info.mid != collection.ownerMid) {
        throw IllegalArgumentException("合集目录身份不匹配，请重新进入详情")
    }
    info.upper?.mid?.let { mid ->
        if (mid != collection.ownerMid) throw IllegalArgumentException("合集目录所属 UP 不匹配")
    }
    // Both titles are trimmed before comparing, so " A " matches "A". A blank directory title is
    // always rejected.
    if (info.title.isBlank() || info.title.trim() != collection.title.trim()) {
        throw IllegalArgumentException("合集标题已变化，请重新进入详情")
    }
    val total = info.mediaCount ?: throw IllegalArgumentException("合集目录缺少总数")
    // A null known totalCount accepts any non-negative directory total.
    if (total < 0 || (collection.totalCount != null && collection.totalCount != total)) {
        throw IllegalArgumentException("合集总数已变化，请重新进入详情")
    }
    return total
}

/** 校验合集目录与一页资源，并映射为分页结果。 */
internal fun mapUgcCollectionPage(
    info: UgcCollectionInfoDto,
    data: UgcCollectionResourcesDto,
    collection: VideoCollection,
    afterAid: Long,
): VideoCollectionPage {
    require(collection.id > 0 && collection.ownerMid > 0 && afterAid >= 0) { "合集分页身份无效" }
    val total = validateUgcCollectionInfo(info, collection)
    if (data.totalCount == null || data.totalCount != total) {
        throw IllegalArgumentException("合集分页总数缺失或已变化")
    }
    val hasMore = data.hasMore ?: throw IllegalArgumentException("合集分页缺少完成标识")
    val resources = data.mediaList.orEmpty()
    // An empty collection is valid only as a first page with no items and hasMore false, and it
    // yields a null nextAid.
    if (total == 0) {
        if (afterAid != 0L || resources.isNotEmpty() || hasMore) {
            throw IllegalArgumentException("空合集分页响应不一致")
        }
        return VideoCollectionPage(collection.id, collection.ownerMid, info.title.trim(), 0, 0, emptyList(), null)
    }
    if (resources.isEmpty()) {
        throw IllegalArgumentException("合集分页提前结束，目录尚未完整")
    }
    if (resources.size > UGC_COLLECTION_PAGE_SIZE) {
        throw IllegalArgumentException("合集分页容量异常")
    }
    val startIndex = resources.first().index ?: throw IllegalArgumentException("合集分页缺少目录位置")
    // For example, afterAid 0 needs startIndex 0, and afterAid 123 needs startIndex of 1 or more.
    if (startIndex < 0 || (afterAid == 0L) != (startIndex == 0) || (afterAid > 0 && startIndex <= 0)) {
        throw IllegalArgumentException("合集分页游标与目录位置不匹配")
    }
    // The sum is done in Long so it cannot overflow Int. For example, startIndex 20 with 20 items
    // gives 40; against a total of 45, hasMore must be true.
    val endExclusive = startIndex.toLong() + resources.size
    if (endExclusive > total) throw IllegalArgumentException("合集分页超出目录总数")
    if (!hasMore && endExclusive != total.toLong()) {
        throw IllegalArgumentException("合集分页提前结束，目录尚未完整")
    }

    val seenIds = mutableSetOf<Long>()
    val seenBvids = mutableSetOf<String>()
    val seenPartIdentities = mutableSetOf<Pair<String, Long>>()
    // Indexes must run on from startIndex with no gaps: 20, 21, 22 and so on.
    val items = resources.mapIndexed { offset, resource ->
        if (resource.index != startIndex + offset) throw IllegalArgumentException("合集目录位置重复或不连续")
        if (resource.type != 2 || resource.id <= 0 ||
            !resource.bvid.matches(Regex("BV[0-9A-Za-z]{10}"))
        ) throw IllegalArgumentException("合集条目缺少有效稿件身份")
        // Repeating the cursor's own aid means the page did not move forward, so it is rejected
        // along with duplicate aids or bvids.
        if (resource.id == afterAid || !seenIds.add(resource.id) || !seenBvids.add(resource.bvid)) {
            throw IllegalArgumentException("合集分页包含重复稿件或游标未前进")
        }
        val upper = resource.upper ?: throw IllegalArgumentException("合集条目缺少 UP 身份")
        if (upper.mid != collection.ownerMid) throw IllegalArgumentException("合集条目所属 UP 不匹配")
        if (resource.title.isBlank()) throw IllegalArgumentException("合集条目缺少标题")
        val selectedPageNumber = resource.page ?: throw IllegalArgumentException("合集条目缺少明确播放分 P")
        if (selectedPageNumber <= 0) throw IllegalArgumentException("合集条目播放分 P 无效")
        val parts = resource.pages ?: throw IllegalArgumentException("合集条目缺少分 P 列表")
        // A part with a null page counts as page 0 and fails the positive check.
        if (parts.isEmpty() || parts.any { it.id <= 0 || (it.page ?: 0) <= 0 } ||
            parts.distinctBy { it.id }.size != parts.size || parts.distinctBy { it.page }.size != parts.size
        ) throw IllegalArgumentException("合集条目分 P 身份重复或无效")
        val selectedPart = parts.singleOrNull { it.page == selectedPageNumber }
            ?: throw IllegalArgumentException("合集条目指定分 P 不在稿件中")
        val cid = selectedPart.id
        // 已知目录中的同一稿件必须保持 aid、bvid 与指定分 P 一致。
        val matchingKnown = collection.items.filter { it.video.aid == resource.id || it.video.bvid == resource.bvid }
        if (matchingKnown.size > 1 || matchingKnown.any { it.video.aid != resource.id || it.video.bvid != resource.bvid || it.cid != cid }) {
            throw IllegalArgumentException("合集目录稿件或指定分 P 已变化，请重新进入详情")
        }
        // Each (bvid, cid) pair may appear only once within a page.
        if (!seenPartIdentities.add(resource.bvid to cid)) {
            throw IllegalArgumentException("合集播放身份重复")
        }
        VideoCollectionItem(
            id = resource.id,
            cid = cid,
            video = VideoCard(
            bvid = resource.bvid,
            title = resource.title.trim(),
            coverUrl = resource.cover,
            duration = resource.duration.coerceAtLeast(0),
            viewCount = resource.counters?.play?.coerceAtLeast(0) ?: 0,
            ownerName = upper.name,
            aid = resource.id,
            publishedAtEpochSeconds = resource.pubtime.takeIf { it > 0 } ?: 0,
        ),
        )
    }
    return VideoCollectionPage(
        collectionId = collection.id,
        ownerMid = collection.ownerMid,
        title = info.title.trim(),
        totalCount = total,
        startIndex = startIndex,
        items = items,
        nextAid = items.takeIf { it.isNotEmpty() && endExclusive < total }?.last()?.id,
    )
}
