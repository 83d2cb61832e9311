/*
 * Loads a creator's profile, uploaded videos, collections and the videos inside one collection,
 * each on Dispatchers.IO. Every call looks up its endpoint policy in EndpointCatalog by id, builds
 * the request with requestFactory, runs it through apiExecutor, decodes the JSON and hands the
 * data to a mapping function. The file-level query builders check mid and page before any request
 * is made. They also fix the page sizes, which are passed unchanged to the mappers. getVideos
 * alone uses executeBusinessResponse with SpaceArcResponse instead of the generic envelope path in
 * fetch.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.CreatorRepository
import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.model.CreatorProfile
import com.example.bilitv.core.model.CreatorVideoOrder
import com.example.bilitv.core.model.PagedCreatorCollections
import com.example.bilitv.core.model.PagedVideoCards
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.CreatorCardData
import com.example.bilitv.core.network.dto.CreatorCollectionVideosData
import com.example.bilitv.core.network.dto.CreatorCollectionsData
import com.example.bilitv.core.network.dto.CreatorRelationStatData
import com.example.bilitv.core.network.dto.SpaceArcResponse
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class CreatorRepositoryImpl @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor
) : CreatorRepository {
    /**
     * Unknown keys are ignored so that extra response fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun getProfile(mid: Long): CreatorProfile = withContext(Dispatchers.IO) {
        require(mid > 0) { "UP 主编号无效" }
        val data = fetch<CreatorCardData>(EndpointId.CREATOR_CARD, mapOf("mid" to mid.toString()))
        val profile = mapCreatorProfile(data, mid)
        // The follower count comes from a second endpoint, fetched inside the lambda given to
        // supplementCreatorFollowerCount along with the profile.
        supplementCreatorFollowerCount(profile) {
            val stat = fetch<CreatorRelationStatData>(
                EndpointId.CREATOR_RELATION_STAT,
                mapOf("vmid" to mid.toString())
            )
            // A stat response for a different creator throws instead of attaching the wrong
            // follower count.
            require(stat.mid == mid) { "UP 粉丝信息编号不匹配" }
            stat.follower
        }
    }

    override suspend fun getVideos(
        mid: Long,
        page: Int,
        order: CreatorVideoOrder
    ): PagedVideoCards = withContext(Dispatchers.IO) {
        // first throws NoSuchElementException if the catalog has no entry for this id.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.SPACE_ARC_SEARCH }
        val request = requestFactory.buildRequest(policy, creatorVideosQuery(mid, page, order))
        val data = apiExecutor.executeBusinessResponse(policy, request) {
            json.decodeFromString(SpaceArcResponse.serializer(), it)
        }.data
        // The same page size used in the query is passed so the mapper can judge paging against
        // it.
        mapUpSpacePage(data, requestedPage = page, pageSize = CREATOR_VIDEO_PAGE_SIZE)
    }

    override suspend fun getCollections(mid: Long, page: Int): PagedCreatorCollections =
        withContext(Dispatchers.IO) {
            val data = fetch<CreatorCollectionsData>(
                EndpointId.CREATOR_COLLECTIONS,
                creatorCollectionsQuery(mid, page)
            )
            mapCreatorCollections(data, mid, page, pageSize = CREATOR_COLLECTION_PAGE_SIZE)
        }

    override suspend fun getCollectionVideos(
        mid: Long,
        collection: CreatorCollectionId,
        page: Int
    ): PagedVideoCards = withContext(Dispatchers.IO) {
        // The endpoint must agree with the query shape chosen by kind in
        // creatorCollectionVideosQuery.
        val endpoint = when (collection.kind) {
            CreatorCollectionKind.SEASON -> EndpointId.CREATOR_SEASON_ARCHIVES
            CreatorCollectionKind.SERIES -> EndpointId.CREATOR_SERIES_ARCHIVES
        }
        val data = fetch<CreatorCollectionVideosData>(
            endpoint,
            creatorCollectionVideosQuery(mid, collection, page)
        )
        mapCreatorCollectionVideos(data, mid, collection, page, pageSize = CREATOR_VIDEO_PAGE_SIZE)
    }

    // Looks up the endpoint policy, runs the request and unwraps the envelope's data.
    private suspend inline fun <reified T> fetch(
        endpoint: EndpointId, query: Map<String, String>
    ): T {
        val policy = EndpointCatalog.all.first { it.id == endpoint }
        val request = requestFactory.buildRequest(policy, query)
        // A response whose data is null throws IllegalArgumentException.
        return requireNotNull(
            apiExecutor.executeEnvelope(policy, request) {
                // The function is inline with reified T so the envelope's type argument is known
                // at decode time.
                json.decodeFromString<BiliEnvelope<T>>(it)
            }.data
        ) { "UP 空间接口响应缺少数据" }
    }
}

/**
 * Shared by the video queries and their mappers, so changing it changes both the requested and the
 * expected page size.
 */
const val CREATOR_VIDEO_PAGE_SIZE = 30

fun creatorVideosQuery(
    mid: Long,
    page: Int,
    order: CreatorVideoOrder
): Map<String, String> {
    requireCreatorMid(mid)
    requireCreatorPn(page)
    return mapOf(
        "mid" to mid.toString(),
        "pn" to page.toString(),
        "ps" to CREATOR_VIDEO_PAGE_SIZE.toString(),
        "order" to order.apiOrder
    )
}

/**
 * Used for both the collections query and mapCreatorCollections.
 */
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
    // Season lists page with page_num and page_size, while series lists use pn and ps plus fixed
    // sort and only_normal flags.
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

/**
 * Throws IllegalArgumentException before any request is built.
 */
private fun requireCreatorMid(mid: Long) {
    require(mid > 0) { "UP 主编号无效" }
}

/**
 * Pages start at 1, and zero or negative pages throw.
 */
private fun requireCreatorPn(page: Int) {
    require(page > 0) { "UP 空间页码无效" }
}
