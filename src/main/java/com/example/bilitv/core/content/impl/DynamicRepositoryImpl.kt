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

@Singleton
class DynamicRepositoryImpl @Inject constructor(
    private val httpClient: BiliHttpClient,
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
    private val creatorRepository: CreatorRepository
) : DynamicRepository {
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun getVideoFeed(offset: String?): DynamicFeedPage = withContext(Dispatchers.IO) {
        // first() throws if the catalog has no entry for this id.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.DYNAMIC_FEED }
        val query = mutableMapOf(
            "type" to "video",
            "platform" to "web",
            "features" to "itemOpusStyle,listOnlyfans,opusBigCover"
        )
        // With no offset, the request fetches the first page.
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
        // Once paging stops, no offset is passed on, even if the response still carried one.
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
        // The account number comes from the DedeUserID cookie; if it is missing or not numeric,
        // this throws instead of sending a request.
        val mid = currentMid() ?: error("账号编号不可用，请重新登录")
        val policy = EndpointCatalog.all.first { it.id == EndpointId.FOLLOWINGS }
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
        // Entries with a non-positive mid or a blank name are dropped, so a page can come back
        // shorter than 50.
        val ups = data?.list.orEmpty()
            .filter { it.mid > 0 && it.uname.isNotBlank() }
            .map { UpInfo(it.mid, it.uname, it.face) }
        // Paging assumes 50 per page, matching "ps" and clamped like "pn": page 3 gives 150
        // loaded, so a total of 160 means more remain. An empty filtered page, or a missing data
        // block (total 0), ends paging.
        val loaded = page.coerceAtLeast(1) * 50
        PagedUps(ups, ups.isNotEmpty() && loaded < (data?.total ?: 0L))
    }

    override suspend fun getUpVideos(mid: Long, page: Int): PagedVideoCards = creatorRepository.getVideos(
        mid = mid,
        page = page.coerceAtLeast(1),
        order = CreatorVideoOrder.LATEST
    )

    private fun currentMid(): Long? = httpClient.cookieStore
        .getCookie("api.bilibili.com", "DedeUserID")
        ?.toLongOrNull()
}
