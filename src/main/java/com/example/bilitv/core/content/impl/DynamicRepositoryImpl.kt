/*
 * Loads the signed-in user's video dynamic feed, their followed uploaders and an uploader's latest
 * videos, and turns raw API payloads into card models. For the feed and the followings,
 * DynamicRepositoryImpl looks up the endpoint policy in EndpointCatalog, builds the request with
 * EndpointRequestFactory and runs it through ApiExecutor with a lambda that decodes the body using
 * a lenient Json. Decoded feed items then go to the top-level mapping functions below, while
 * uploader videos are delegated to CreatorRepository. The followings call needs the account id
 * from the HTTP client's cookie store, so it fails before any request when that cookie is missing.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.CreatorRepository
import com.example.bilitv.core.content.DynamicRepository
import com.example.bilitv.core.model.CreatorVideoOrder
import com.example.bilitv.core.model.DynamicFeedPage
import com.example.bilitv.core.model.PagedUps
import com.example.bilitv.core.model.PagedVideoCards
import com.example.bilitv.core.model.UpInfo
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.FollowingsResponse
import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.network.dto.DynamicFeedData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import javax.inject.Inject
import javax.inject.Singleton
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.DynamicItemDto
import com.example.bilitv.core.network.dto.SpaceArcData
import com.example.bilitv.core.network.dto.SpaceArcItem
import kotlinx.serialization.json.JsonPrimitive

@Singleton
class DynamicRepositoryImpl @Inject constructor(
    private val httpClient: BiliHttpClient,
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
    private val creatorRepository: CreatorRepository
) : DynamicRepository {
    /**
     * Unknown keys are ignored so that extra response fields do not make decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun getVideoFeed(offset: String?): DynamicFeedPage = withContext(Dispatchers.IO) {
        // first throws NoSuchElementException if the catalog has no entry with this id.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.DYNAMIC_FEED }
        val query = mutableMapOf(
            "type" to "video",
            "platform" to "web",
            "features" to "itemOpusStyle,listOnlyfans,opusBigCover"
        )
        // A null or blank offset leaves the key out, which asks for the first page.
        if (!offset.isNullOrBlank()) query["offset"] = offset
        val envelope = apiExecutor.executeEnvelope(
            policy,
            requestFactory.buildRequest(policy, query)
        ) { body ->
            json.decodeFromString(BiliEnvelope.serializer(DynamicFeedData.serializer()), body)
        }
        val data = envelope.data
        val mapped = mapDynamicFeedItems(data?.items.orEmpty())
        // Only report more pages when there is a usable offset to continue from
        val hasMore = data != null && data.hasMore && !data.offset.isNullOrBlank()
        // The offset is dropped whenever hasMore is false, even if the server sent one, so callers
        // never page past the end.
        val nextOffset = data?.offset?.takeIf { hasMore }
        DynamicFeedPage(
            items = mapped.cards,
            hasMore = hasMore,
            nextOffset = nextOffset,
            rawItemCount = mapped.rawItemCount,
            ignoredNonVideoCount = mapped.ignoredNonVideoCount,
            unmappedVideoCount = mapped.unmappedVideoCount
        )
    }

    override suspend fun getFollowingUps(page: Int): PagedUps = withContext(Dispatchers.IO) {
        // Without a numeric DedeUserID cookie this throws IllegalStateException before any network
        // call.
        val mid = currentMid() ?: error("账号编号不可用，请重新登录")
        val policy = EndpointCatalog.all.first { it.id == EndpointId.FOLLOWINGS }
        // Pages below 1 are clamped to 1, and 50 entries are requested per page.
        val response = apiExecutor.executeBusinessResponse(
            policy,
            requestFactory.buildRequest(
                policy,
                mapOf("vmid" to mid.toString(), "pn" to page.coerceAtLeast(1).toString(), "ps" to "50")
            )
        ) { body ->
            json.decodeFromString(FollowingsResponse.serializer(), body)
        }
        val data = response.data
        val ups = data?.list.orEmpty()
            .filter { it.mid > 0 && it.uname.isNotBlank() }
            .map { UpInfo(it.mid, it.uname, it.face) }
        // Counts entries as if every earlier page was full, e.g. page 3 gives 150; with a total of
        // 160 there are more, with 150 there are not. An empty filtered page stops paging whatever
        // the total says.
        val loaded = page.coerceAtLeast(1) * 50
        PagedUps(ups, ups.isNotEmpty() && loaded < (data?.total ?: 0L))
    }

    /**
     * The page is clamped to at least 1 and the order is always LATEST.
     */
    override suspend fun getUpVideos(mid: Long, page: Int): PagedVideoCards = creatorRepository.getVideos(
        mid = mid,
        page = page.coerceAtLeast(1),
        order = CreatorVideoOrder.LATEST
    )

    /**
     * Null when the cookie is absent or not a valid Long.
     */
    private fun currentMid(): Long? = httpClient.cookieStore
        .getCookie("api.bilibili.com", "DedeUserID")
        ?.toLongOrNull()
}

private const val DYNAMIC_TYPE_AV = "DYNAMIC_TYPE_AV"

/**
 * Throws IllegalArgumentException when the payload or its list is missing.
 */
internal fun mapUpSpacePage(
    data: SpaceArcData?,
    requestedPage: Int,
    pageSize: Int,
): PagedVideoCards {
    val list = requireNotNull(data?.list) { "UP 投稿接口响应缺少投稿列表" }
    val vlist = list.vlist
    val mapped = vlist.mapNotNull(::mapUpSpaceVideoCard)
    // An empty vlist is accepted, but a non-empty one where no item maps throws; partial success
    // keeps only the mapped cards.
    require(vlist.isEmpty() || mapped.isNotEmpty()) {
        "UP 投稿接口返回了视频，但稿件标识或标题无法识别"
    }
    val pageInfo = data?.page
    val count = pageInfo?.count?.takeIf { it >= 0L }
    // The server's pn and ps take precedence, and the requested values are used only when those
    // are absent or not positive.
    val currentPage = pageInfo?.pn?.takeIf { it > 0 } ?: requestedPage.coerceAtLeast(1)
    val currentPageSize = pageInfo?.ps?.takeIf { it > 0 } ?: pageSize.coerceAtLeast(1)
    // With count 95, pn 2 and ps 50, 100 < 95 is false, so paging stops. Without a count, a full
    // page means more: 50 items at ps 50 gives true.
    val hasMore = count
        ?.let { currentPage.toLong() * currentPageSize < it }
        ?: (vlist.size >= currentPageSize)
    return PagedVideoCards(items = mapped, hasMore = hasMore)
}

/**
 * Needs a non-blank title and either a bvid or a positive aid. Duration falls back to parsing
 * length text, play is read only when it is a JSON primitive, and pubdate falls back to created.
 */
internal fun mapUpSpaceVideoCard(item: SpaceArcItem): VideoCard? {
    val bvid = item.bvid.trim()
    if (item.title.isBlank() || (bvid.isBlank() && item.aid <= 0L)) {
        return null
    }
    return VideoCard(
        bvid = bvid,
        aid = item.aid.coerceAtLeast(0L),
        title = item.title,
        coverUrl = item.pic,
        duration = item.duration?.takeIf { it > 0L }
            ?: item.length.parseDurationText().coerceAtLeast(0L),
        viewCount = (item.play as? JsonPrimitive)
            ?.content
            .parseViewCount()
            .coerceAtLeast(0L),
        ownerName = item.author,
        publishedAtEpochSeconds = item.pubdate?.takeIf { it > 0L }
            ?: item.created.coerceAtLeast(0L),
    )
}

internal fun mapDynamicFeedItems(rawItems: List<DynamicItemDto>): DynamicFeedMapping {
    // Only video dynamics are kept; others are counted as ignored.
    val videoItems = rawItems.filter { it.type == DYNAMIC_TYPE_AV }
    val videos = videoItems.mapNotNull(::mapDynamicVideoCard)
    val unmappedVideos = videoItems.size - videos.size
    // Throws only when every video item fails to map; e.g. with 4 video items and 3 mapped,
    // unmappedVideoCount is 1 and no exception is thrown.
    if (videoItems.isNotEmpty() && videos.isEmpty()) {
        val types = videoItems
            .map { it.type.ifBlank { "unknown" } }
            .distinct()
            .take(3)
            .joinToString()
        throw DynamicFeedMappingException(
            "动态接口返回了 ${videoItems.size} 条视频动态，但稿件结构无法识别（类型：$types）",
        )
    }
    return DynamicFeedMapping(
        cards = videos,
        rawItemCount = rawItems.size,
        ignoredNonVideoCount = rawItems.size - videoItems.size,
        unmappedVideoCount = unmappedVideos,
    )
}

/**
 * Each field is read from the major archive first, then from the archive module.
 */
internal fun mapDynamicVideoCard(item: DynamicItemDto): VideoCard? {
    if (item.type != DYNAMIC_TYPE_AV) {
        return null
    }
    val modules = item.modules ?: return null
    val archive = modules.moduleDynamic?.major?.archive
    val archiveModule = modules.moduleArchive
    // Items missing both a bvid and a title source return null and count as unmapped.
    val bvid = archive?.bvid?.takeIf { it.isNotBlank() }
        ?: archiveModule?.bvid?.takeIf { it.isNotBlank() }
        ?: return null
    val title = archive?.title?.takeIf { it.isNotBlank() }
        ?: archiveModule?.title?.takeIf { it.isNotBlank() }
        ?: return null
    return VideoCard(
        bvid = bvid,
        title = title,
        coverUrl = archive?.cover?.takeIf { it.isNotBlank() } ?: archiveModule?.cover.orEmpty(),
        duration = archive?.durationText?.parseDurationText()?.takeIf { it > 0L }
            ?: archiveModule?.duration ?: 0L,
        viewCount = archive?.stat?.play?.parseViewCount() ?: 0L,
        publishedAtEpochSeconds = archive?.pubdate?.takeIf { it > 0 }
            ?: archiveModule?.pubdate?.takeIf { it > 0 }
            ?: modules.moduleAuthor?.publishedAtEpochSeconds
            ?: 0L,
        ownerName = modules.moduleAuthor?.name.orEmpty(),
    )
}

/**
 * "1:02:03" gives 3723 and "4:05" gives 245; more than three parts or any non-numeric part gives
 * 0.
 */
private fun String.parseDurationText(): Long {
    if (isBlank()) return 0L
    val parts = trim().split(":")
    return try {
        when (parts.size) {
            1 -> parts[0].toLong()
            2 -> parts[0].toLong() * 60 + parts[1].toLong()
            3 -> parts[0].toLong() * 3600 + parts[1].toLong() * 60 + parts[2].toLong()
            else -> 0L
        }
    } catch (_: Exception) {
        0L
    }
}

private fun String?.parseViewCount(): Long {
    if (this.isNullOrBlank()) {
        return 0L
    }
    val normalized = trim()
    return try {
        when {
            normalized.endsWith("亿") -> (normalized.dropLast(1).toDouble() * 100_000_000).toLong()
            normalized.endsWith("万") -> (normalized.dropLast(1).toDouble() * 10_000).toLong()
            else -> normalized.replace(",", "").toLongOrNull() ?: 0L
        }
    } catch (_: Exception) {
        0L
    }
}
