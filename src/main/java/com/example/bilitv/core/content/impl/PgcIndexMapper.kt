/*
 * Checks and converts 影视 index and recommendation responses into model objects, and builds index
 * query parameters. Catalog conversion throws IllegalArgumentException on missing, blank or
 * duplicate dimensions, choices or orders. The page mappers first check the response's page
 * number, more-flag or cursor against the request, then turn items into VideoCard lists with one
 * card per seasonId. pgcFilterQueryParams writes its fixed keys before the caller's filter values,
 * and isPgcFilterField keeps those values from replacing the fixed keys.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.content.PgcFilterOptions
import com.example.bilitv.core.model.PagedPgcRecommendations
import com.example.bilitv.core.model.PagedPgcVideos
import com.example.bilitv.core.model.PgcFilterCatalog
import com.example.bilitv.core.model.PgcFilterChoice
import com.example.bilitv.core.model.PgcFilterDimension
import com.example.bilitv.core.model.PgcFilterOrder
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.PgcConditionData
import com.example.bilitv.core.network.dto.PgcConditionValueDto
import com.example.bilitv.core.network.dto.PgcIndexData
import com.example.bilitv.core.network.dto.PgcRecommendationData

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** 影视索引支持的 season_type 取值。 */
internal val pgcSeasonTypes: Set<Int> = setOf(1, 2, 3, 4, 5, 7)

/**
 * These are the keys that pgcFilterQueryParams writes itself, so they are rejected as filter
 * fields.
 */
private val reservedIndexFields = setOf("season_type", "st", "type", "page", "pagesize", "order", "sort")
/**
 * A field must be 1 to 50 characters: a lowercase letter first, then lowercase letters, digits or
 * underscores. For example, "area" passes, while "Area" and "order" fail.
 */
internal fun isPgcFilterField(field: String): Boolean =
    Regex("""[a-z][a-z0-9_]{0,49}""").matches(field) && field !in reservedIndexFields

fun PgcConditionData.toPgcFilterCatalog(seasonType: Int): PgcFilterCatalog {
    require(seasonType in pgcSeasonTypes) { "无效影视类别" }
    // A null filter list throws, but an empty list gives a catalog with no dimensions.
    val dimensions = filter?.map { dimension ->
        require(isPgcFilterField(dimension.field) && dimension.name.isNotBlank()) { "筛选目录维度无效" }
        val values = dimension.values ?: throw IllegalArgumentException("筛选目录缺少选项")
        require(values.isNotEmpty() && values.all { it.keyword.isNotBlank() && it.name.isNotBlank() }) {
            "筛选目录选项无效"
        }
        // Choices are compared by keyword alone, so two choices with the same keyword but
        // different names count as duplicates.
        val uniqueValues = values.distinctBy(PgcConditionValueDto::keyword)
        require(uniqueValues.size == values.size) { "筛选目录选项重复" }
        PgcFilterDimension(dimension.field, dimension.name, values.map { PgcFilterChoice(it.keyword, it.name) })
    } ?: throw IllegalArgumentException("筛选目录缺少维度")
    require(dimensions.distinctBy(PgcFilterDimension::field).size == dimensions.size) { "筛选目录维度重复" }
    val orders = order?.map { option ->
        val field = option.field.toIntOrNull()?.takeIf { it >= 0 }
        requireNotNull(field) { "筛选排序无效" }
        // For example, "0, 1" gives [0, 1]. Any part that does not parse becomes null and fails
        // the 0-or-1 check, and a value like "1,1" passes and then collapses to [1].
        val directions = option.sort.split(',').map(String::trim).map(String::toIntOrNull)
        require(option.name.isNotBlank() && directions.isNotEmpty() && directions.all { it == 0 || it == 1 }) {
            "筛选排序方向无效"
        }
        PgcFilterOrder(field, option.name, directions.map { requireNotNull(it) }.distinct())
    } ?: throw IllegalArgumentException("筛选目录缺少排序")
    require(orders.isNotEmpty() && orders.distinctBy(PgcFilterOrder::value).size == orders.size) { "筛选排序目录无效" }
    return PgcFilterCatalog(seasonType, dimensions, orders)
}

fun pgcFilterQueryParams(seasonType: Int, options: PgcFilterOptions, page: Int = 1): Map<String, String> {
    // The accepted sort range 0..1 matches the directions the catalog allows.
    require(seasonType in pgcSeasonTypes && page > 0 && options.order >= 0 && options.sort in 0..1) { "无效筛选请求" }
    require(options.values.all { (field, value) -> isPgcFilterField(field) && value.isNotBlank() }) { "无效筛选条件" }
    return buildMap {
        put("season_type", seasonType.toString()); put("st", seasonType.toString())
        // The type is fixed at "1" and the page size at 20.
        put("type", "1"); put("page", page.toString()); put("pagesize", "20")
        put("order", options.order.toString()); put("sort", options.sort.toString()); putAll(options.values)
    }
}

/**
 * The flag may be a JSON boolean or the integer 0 or 1. A missing element, JSON null or any other
 * value throws IllegalStateException.
 */
private fun JsonElement?.hasMore(): Boolean {
    val primitive = this as? JsonPrimitive ?: error("影视响应缺少分页结束标志")
    primitive.booleanOrNull?.let { return it }
    return when (primitive.intOrNull) {
        0 -> false
        1 -> true
        else -> error("影视分页结束标志无效")
    }
}

fun PgcIndexData.toPgcVideoPage(requestedPage: Int): PagedPgcVideos {
    // A missing or non-positive num throws, and a num different from the requested page fails the
    // check below.
    val actualPage = num?.takeIf { it > 0 } ?: throw IllegalArgumentException("影视索引缺少实际页码")
    val pageSize = size
    require(actualPage == requestedPage && pageSize != null && pageSize > 0) { "影视索引页码不匹配" }
    val hasMore = hasNext.hasMore()
    // A null list is allowed only on the last page, where it is read as empty.
    require(list != null || !hasMore) { "影视索引缺少列表" }
    val rawItems = list.orEmpty()
    val videos = rawItems.mapNotNull { item ->
        if (item.seasonId <= 0L || item.title.isBlank()) return@mapNotNull null
        VideoCard("", item.title, item.cover, seasonId = item.seasonId,
            epId = (item.firstEpisode?.episodeId ?: 0L).takeIf { it > 0L },
            duration = 0L,
            ownerName = item.indexShow, viewCount = item.stat?.view?.takeIf { it >= 0L } ?: 0L)
    }.distinctBy(VideoCard::seasonId)
    require(rawItems.isEmpty() || videos.isNotEmpty()) { "影视索引没有有效稿件身份" }
    // A negative total is reported as unknown (null).
    val reportedTotal = total?.takeIf { it >= 0L }
    return PagedPgcVideos(videos, actualPage, hasMore, reportedTotal)
}

/**
 * The accepted values are the same as pgcSeasonTypes; any other value throws.
 */
fun pgcRecommendationName(seasonType: Int) = when (seasonType) {
    1 -> "anime"
    2 -> "movie"
    3 -> "documentary"
    4 -> "guochuang"
    5 -> "tv"
    7 -> "variety"
    else -> error("无效影视类别")
}

fun PgcRecommendationData.toPgcRecommendations(requestedCursor: Long?): PagedPgcRecommendations {
    val more = hasNext.hasMore()
    require(items != null || !more) { "影视推荐缺少列表" }
    val entries = items.orEmpty().flatMap { entry ->
        val subItems = entry.subItems
        // Rank entries are skipped. A direct entry that has subItems is replaced by its non-rank
        // subItems; otherwise the entry itself is kept.
        val directGroup = entry.rankId == 0L && entry.cardStyle != "rank"
        when {
            !directGroup -> emptyList()
            subItems != null -> subItems.filter { it.rankId == 0L && it.cardStyle != "rank" }
            else -> listOf(entry)
        }
    }
    val videos = entries.mapNotNull { item ->
        if (item.seasonId <= 0L || item.title.isBlank()) return@mapNotNull null
        VideoCard("", item.title, item.cover, seasonId = item.seasonId,
            epId = item.episodeId?.takeIf { it > 0L },
            duration = item.stat?.duration?.takeIf { it >= 0L } ?: 0L,
            viewCount = item.stat?.view?.takeIf { it >= 0L } ?: 0L, ownerName = item.subTitle)
    }.distinctBy(VideoCard::seasonId)
    require(entries.isEmpty() || videos.isNotEmpty()) { "影视推荐没有有效稿件身份" }
    // A null request cursor counts as 0. When more is true, the response cursor must be
    // non-negative and differ from the request cursor: for example, request 40 and response 40
    // throws. When more is false, the cursor is dropped.
    val previous = requestedCursor ?: 0L
    val nextCursor = if (more) cursor?.takeIf { it >= 0L && it != previous } else null
    if (more) require(nextCursor != null) { "影视推荐游标未前进" }
    return PagedPgcRecommendations(videos, more, nextCursor)
}
