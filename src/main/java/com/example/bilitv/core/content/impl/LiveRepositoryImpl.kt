package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.LiveRepository
import com.example.bilitv.core.model.LiveArea
import com.example.bilitv.core.model.LivePlaybackInfo
import com.example.bilitv.core.model.LiveRoom
import com.example.bilitv.core.model.LiveRoomListSource
import com.example.bilitv.core.model.PagedLiveRooms
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.LiveAreaParentDto
import com.example.bilitv.core.network.dto.LiveAreaRoomPageDto
import com.example.bilitv.core.network.dto.LiveRoomPlayInfoData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LiveRepositoryImpl @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
) : LiveRepository {
    /**
     * Unknown response fields are ignored, so extra server keys don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun getRecommendRooms(page: Int): List<LiveRoom> = withContext(Dispatchers.IO) {
        // first throws NoSuchElementException if the catalog has no LIVE_INDEX entry. The other
        // lookups below behave the same way.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.LIVE_INDEX }
        val request = requestFactory.buildRequest(policy, liveIndexQueryParams(page))
        val response = apiExecutor.executeEnvelope(
            policy = policy,
            request = request,
        ) { body ->
            withLiveResponseDiagnostics(LiveResponseEndpoint.INDEX) {
                // The envelope payload stays a raw JsonElement here and is decoded in a second
                // step below, so both steps report under the INDEX diagnostics.
                json.decodeFromString(BiliEnvelope.serializer(JsonElement.serializer()), body)
            }
        }
        withLiveResponseDiagnostics(LiveResponseEndpoint.INDEX) {
            mapLiveIndexRooms(decodeLiveIndexData(json, response.data))
        }
    }

    /**
     * No dispatcher switch is needed here because getRecommendRooms already runs on
     * Dispatchers.IO.
     */
    override suspend fun getRecommendRoomPage(page: Int): PagedLiveRooms {
        val rooms = getRecommendRooms(page)
        return PagedLiveRooms(
            rooms,
            page,
            LiveRoomListSource.RECOMMENDATION_SNAPSHOT,
        )
    }

    override suspend fun getAreas(): List<LiveArea> = withContext(Dispatchers.IO) {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.LIVE_AREAS }
        val request = requestFactory.buildRequest(policy)
        val response = apiExecutor.executeEnvelope(
            policy = policy,
            request = request,
        ) { body ->
            json.decodeFromString(
                BiliEnvelope.serializer(ListSerializer(LiveAreaParentDto.serializer())),
                body,
            )
        }
        // A null area list maps to an empty list rather than failing.
        mapLiveAreaTree(response.data.orEmpty())
    }

    override suspend fun getAreaRooms(parentAreaId: Int, areaId: Int?, page: Int): List<LiveRoom> {
        return getAreaRoomPage(parentAreaId, areaId, page).items
    }

    override suspend fun getAreaRoomPage(parentAreaId: Int, areaId: Int?, page: Int): PagedLiveRooms = withContext(Dispatchers.IO) {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.LIVE_AREA_ROOM_PAGE }
        val queryParams = liveAreaRoomsQueryParams(parentAreaId, areaId, page)
        val request = requestFactory.buildRequest(policy, queryParams)
        val response = apiExecutor.executeEnvelope(
            policy = policy,
            request = request,
        ) { body ->
            withLiveResponseDiagnostics(LiveResponseEndpoint.AREA) {
                json.decodeFromString(BiliEnvelope.serializer(LiveAreaRoomPageDto.serializer()), body)
            }
        }
        withLiveResponseDiagnostics(LiveResponseEndpoint.AREA) {
            // The request arguments are passed along with the data so the mapped page carries
            // them.
            mapLiveAreaRoomPage(response.data, parentAreaId, areaId, page)
        }
    }

    /**
     * Asks for quality 10000 and returns only the URL, or null when no playback info is mapped.
     */
    override suspend fun getRoomPlayUrl(roomId: Long): String? =
        getRoomPlaybackInfo(roomId, 10000)?.url

    override suspend fun getRoomPlaybackInfo(roomId: Long, preferredQuality: Int): LivePlaybackInfo? = withContext(Dispatchers.IO) {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.LIVE_ROOM_PLAY_INFO }
        // A quality of zero or below becomes an empty string, so "qn" falls back to "10000". For
        // example, 0 or -1 sends "10000", and 80 sends "80".
        val qualityParam = preferredQuality.takeIf { it > 0 }?.toString().orEmpty()
        val request = requestFactory.buildRequest(
            policy,
            mapOf(
                "room_id" to roomId.toString(),
                "protocol" to "0,1",
                "format" to "0,1,2",
                "codec" to "0,1",
                "qn" to qualityParam.ifBlank { "10000" },
                "platform" to "web",
            ),
        )
        val response = apiExecutor.executeEnvelope(
            policy = policy,
            request = request,
        ) { body ->
            json.decodeFromString(BiliEnvelope.serializer(LiveRoomPlayInfoData.serializer()), body)
        }
        mapLivePlaybackInfo(response.data, preferredQuality)
    }
}
