package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.model.CreatorVideoOrder

/**
 * Shared by the creator video list and both collection kinds.
 */
const val CREATOR_VIDEO_PAGE_SIZE = 30

fun creatorVideosQuery(
    mid: Long,
    page: Int,
    order: CreatorVideoOrder
): Map<String, String> {
    // Invalid ids or pages throw IllegalArgumentException before any query map is built. Pages
    // start at 1.
    requireCreatorMid(mid)
    requireCreatorPn(page)
    return mapOf(
        "mid" to mid.toString(),
        "pn" to page.toString(),
        "ps" to CREATOR_VIDEO_PAGE_SIZE.toString(),
        "order" to order.apiOrder
    )
}

const val CREATOR_COLLECTION_PAGE_SIZE = 10

fun creatorCollectionsQuery(
    mid: Long,
    page: Int
): Map<String, String> {
    requireCreatorMid(mid)
    requireCreatorPn(page)
    return mapOf(
        "mid" to mid.toString(),
        "page_num" to page.toString(),
        "page_size" to CREATOR_COLLECTION_PAGE_SIZE.toString()
    )
}

fun creatorCollectionVideosQuery(
    mid: Long,
    collection: CreatorCollectionId,
    page: Int
): Map<String, String> {
    requireCreatorMid(mid)
    requireCreatorPn(page)
    require(collection.id > 0) { "合集编号无效" }
    // Seasons and series use different paging names, page_num/page_size versus pn/ps. Season order
    // is set by sort_reverse, series order by sort.
    return when (collection.kind) {
        CreatorCollectionKind.SEASON -> mapOf(
            "mid" to mid.toString(),
            "season_id" to collection.id.toString(),
            "page_num" to page.toString(),
            "page_size" to CREATOR_VIDEO_PAGE_SIZE.toString(),
            "sort_reverse" to "false"
        )
        CreatorCollectionKind.SERIES -> mapOf(
            "mid" to mid.toString(),
            "series_id" to collection.id.toString(),
            "pn" to page.toString(),
            "ps" to CREATOR_VIDEO_PAGE_SIZE.toString(),
            "sort" to "desc",
            "only_normal" to "true"
        )
    }
}

private fun requireCreatorMid(mid: Long) {
    require(mid > 0) { "UP 主编号无效" }
}

private fun requireCreatorPn(page: Int) {
    require(page > 0) { "UP 空间页码无效" }
}
