/*
 * Checks paged collection catalogs, builds them up, and picks the playback position within a fully
 * loaded collection. acceptCollectionPage appends one page to a CollectionPageLoad only when its
 * identity, contiguity, uniqueness and cursor progress hold, and returns a copy that records the
 * consumed cursor. resolveCollectionEntry finds the single item that matches the current video,
 * then hands its index to validateCollectionTarget, which rechecks it before building a
 * CollectionSelection. The queue extensions read either the collection or the page list, depending
 * on collectionMode.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoCollectionPage
import com.example.bilitv.core.model.VideoDetail

internal fun acceptCollectionPage(load: CollectionPageLoad, page: VideoCollectionPage): CollectionPageLoad {
    // A null nextAid marks the load as finished, so another page for it throws.
    val cursor = requireNotNull(load.nextAid) { "合集目录已加载完成" }
    require(page.collectionId == load.seed.id && page.ownerMid == load.seed.ownerMid && page.totalCount > 0) { "合集分页身份或总数无效" }
    require(load.totalCount == null || load.totalCount == page.totalCount) { "合集目录数量已变化，请重新进入" }
    // startIndex must equal the count already held, e.g. 20 loaded items require startIndex 20.
    require(page.startIndex == load.items.size && page.items.isNotEmpty()) { "合集分页目录不连续" }
    require(load.items.isEmpty() || page.title == load.title) { "合集资料已变化，请重新进入" }
    val items = load.items + page.items
    val validItems = page.items.all {
        it.id == it.video.aid && it.id > 0L && it.cid > 0L && it.video.bvid.matches(Regex("""BV[0-9A-Za-z]{10}"""))
    }
    require(items.size <= page.totalCount && validItems) { "合集分页条目的播放身份无效" }
    require(items.map { it.id }.distinct().size == items.size && items.map { it.video.bvid }.distinct().size == items.size && items.map { it.cid }.distinct().size == items.size) { "合集分页包含重复稿件或分 P" }
    val nextCursor = page.nextAid
    // Total 30, with 20 held, 10 new items and a null cursor, completes; a non-null cursor would
    // fail both checks.
    val complete = items.size == page.totalCount && nextCursor == null
    // An unfinished page must point its cursor at its own last item, never at a cursor already used.
    val advanced = items.size != page.totalCount && nextCursor != null && nextCursor > 0L && nextCursor == page.items.last().video.aid && nextCursor != cursor && nextCursor !in load.usedCursors
    require(complete || advanced) { "合集分页游标未前进或提前结束" }
    // Adding the consumed cursor to usedCursors stops a later page from looping back to it.
    return load.copy(items = items, nextAid = nextCursor, totalCount = page.totalCount, title = page.title, usedCursors = load.usedCursors + cursor)
}

/**
 * A null collection in collectionMode gives size 0.
 */
internal val com.example.bilitv.feature.player.PlayerUiState.queueSize: Int
    get() = if (collectionMode) collection?.items?.size ?: 0 else pages.size

internal val com.example.bilitv.feature.player.PlayerUiState.queueIndex: Int
    get() = if (collectionMode) currentCollectionIndex else currentPageIndex

internal fun resolveCollectionEntry(detail: VideoDetail, requestedBvid: String, requestedCid: Long?): CollectionSelection {
    require(detail.bvid == requestedBvid && detail.aid > 0L) { "当前稿件身份不匹配" }
    val collection = requireNotNull(detail.collection) { "当前稿件没有可用合集" }
    val totalCount = collection.totalCount
    // Only a complete collection whose item count equals totalCount can form a queue.
    require(collection.isComplete && totalCount != null && totalCount == collection.items.size && collection.items.isNotEmpty()) { "合集信息不完整，无法建立完整播放队列" }
    require(collection.id > 0L && collection.items.all {
        it.id > 0L && it.cid > 0L && it.video.aid > 0L && it.video.bvid.matches(Regex("""BV[0-9A-Za-z]{10}"""))
    }) { "合集条目的播放身份无效" }
    require(
        collection.items.map { it.video.bvid to it.cid }.distinct().size == collection.items.size
    ) { "合集条目的播放身份无效" }
    // With a null requestedCid, a video appearing as several items matches each of them, so the
    // single-match rule below rejects it.
    val matches = collection.items.withIndex().filter {
        it.value.video.bvid == detail.bvid && it.value.video.aid == detail.aid && (requestedCid == null || it.value.cid == requestedCid)
    }
    require(matches.size == 1) { "当前稿件或指定分 P 不属于此合集，或播放目标不唯一" }
    return validateCollectionTarget(collection, matches.single().index, detail, requestedCid)
}

internal fun validateCollectionTarget(
    collection: VideoCollection,
    index: Int,
    detail: VideoDetail,
    requestedCid: Long?,
): CollectionSelection {
    // getOrNull turns an out-of-range index into this message instead of an index exception.
    val item = requireNotNull(collection.items.getOrNull(index)) { "合集队列位置无效" }
    require(
        item.video.bvid == detail.bvid &&
            item.video.aid == detail.aid &&
            (requestedCid == null || requestedCid == item.cid) &&
            detail.pages.any { it.cid == item.cid }
    ) { "合集稿件与分 P 身份不匹配，请重试" }
    return CollectionSelection(collection, index)
}

/**
 * Prefers the bvid route when it is well formed, falls back to a positive aid, and otherwise gives
 * null.
 */
internal fun com.example.bilitv.feature.player.PlayerUiState.currentUgcDetailRoute(): String? = when {
    currentBvid.matches(Regex("""BV[0-9A-Za-z]{10}""")) -> "detail/$currentBvid"
    currentAid > 0L -> "detail/aid/$currentAid"
    else -> null
}
