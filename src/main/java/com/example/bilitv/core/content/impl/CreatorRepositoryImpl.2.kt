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
     * Unknown response fields are skipped, so extra server fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun getProfile(mid: Long): CreatorProfile = withContext(Dispatchers.IO) {
        // Zero or negative ids fail before any request is sent.
        require(mid > 0) { "UP 主编号无效" }
        val data = fetch<CreatorCardData>(EndpointId.CREATOR_CARD, mapOf("mid" to mid.toString()))
        val profile = mapCreatorProfile(data, mid)
        supplementCreatorFollowerCount(profile) {
            val stat = fetch<CreatorRelationStatData>(
                EndpointId.CREATOR_RELATION_STAT,
                mapOf("vmid" to mid.toString())
            )
            // Rejects a follower count that belongs to a different creator than the one requested,
            // so one profile never shows another creator's count.
            require(stat.mid == mid) { "UP 粉丝信息编号不匹配" }
            stat.follower
        }
    }

    override suspend fun getVideos(
        mid: Long,
        page: Int,
        order: CreatorVideoOrder
    ): PagedVideoCards = withContext(Dispatchers.IO) {
        // Not routed through fetch because this response decodes as SpaceArcResponse rather than a
        // BiliEnvelope and goes through executeBusinessResponse.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.SPACE_ARC_SEARCH }
        val request = requestFactory.buildRequest(policy, creatorVideosQuery(mid, page, order))
        apiExecutor.executeBusinessResponse(policy, request) {
            json.decodeFromString(SpaceArcResponse.serializer(), it)
        }.data.mapUpSpacePage(page = page, itemsPerPage = 30)
    }

    override suspend fun getCollections(mid: Long, page: Int): PagedCreatorCollections =
        withContext(Dispatchers.IO) {
            val data = fetch<CreatorCollectionsData>(
                EndpointId.CREATOR_COLLECTIONS,
                creatorCollectionsQuery(mid, page)
            )
            mapCreatorCollections(data, mid, page, itemsPerPage = 10)
        }

    override suspend fun getCollectionVideos(
        mid: Long,
        collection: CreatorCollectionId,
        page: Int
    ): PagedVideoCards = withContext(Dispatchers.IO) {
        // This when is an expression, so a new collection kind fails to compile until it is given
        // an endpoint.
        val endpoint = when (collection.kind) {
            CreatorCollectionKind.SEASON -> EndpointId.CREATOR_SEASON_ARCHIVES
            CreatorCollectionKind.SERIES -> EndpointId.CREATOR_SERIES_ARCHIVES
        }
        val data = fetch<CreatorCollectionVideosData>(
            endpoint,
            creatorCollectionVideosQuery(mid, collection, page)
        )
        mapCreatorCollectionVideos(data, mid, collection, page, itemsPerPage = 30)
    }

    // Looks up the endpoint policy, runs the request and unwraps the envelope's data.
    private suspend inline fun <reified T> fetch(
        endpoint: EndpointId, query: Map<String, String>
    ): T {
        // Throws NoSuchElementException if the endpoint has no entry in the catalog.
        val policy = EndpointCatalog.all.first { it.id == endpoint }
        val request = requestFactory.buildRequest(policy, query)
        // A response whose data is null fails here with IllegalArgumentException instead of
        // reaching the mappers as null.
        return requireNotNull(
            apiExecutor.executeEnvelope(policy, request) {
                json.decodeFromString<BiliEnvelope<T>>(it)
            }.data
        ) { "UP 空间接口响应缺少数据" }
    }
}
