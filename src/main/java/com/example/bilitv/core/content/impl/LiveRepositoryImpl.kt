/*
 * Maps the live section of the remote API into app models: recommended rooms, the area tree, rooms
 * of one area page by page, and playback lines for a room. Each repository method takes its policy
 * from EndpointCatalog and builds a request through EndpointRequestFactory. It runs the request
 * through ApiExecutor with a JSON envelope decoder, all on Dispatchers.IO, then hands the envelope
 * data to a top-level mapping function. Those functions hold the parsing rules and throw
 * IllegalArgumentException on malformed input, so they can be tested without the network.
 */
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
import kotlinx.serialization.json.JsonNull
import javax.inject.Inject
import javax.inject.Singleton
import com.example.bilitv.core.model.LivePlaybackLineOption
import com.example.bilitv.core.model.LiveQualityOption
import com.example.bilitv.core.model.LiveSubArea
import com.example.bilitv.core.network.dto.LiveAreaRoomDto
import com.example.bilitv.core.network.dto.LiveIndexData
import com.example.bilitv.core.network.dto.LiveQualityDescription
import com.example.bilitv.core.network.dto.LiveStreamCodec
import kotlinx.serialization.json.jsonPrimitive

@Singleton
class LiveRepositoryImpl @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
) : LiveRepository {
    /**
     * ignoreUnknownKeys lets responses carry fields that the DTOs do not declare without failing
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun getRecommendRooms(page: Int): List<LiveRoom> = withContext(Dispatchers.IO) {
        // first throws NoSuchElementException if the catalog has no LIVE_INDEX entry; the other
        // methods look up their endpoints the same way.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.LIVE_INDEX }
        // liveIndexQueryParams rejects any page other than 1, so later pages fail here before any
        // request is sent.
        val request = requestFactory.buildRequest(policy, liveIndexQueryParams(page))
        val response = apiExecutor.executeEnvelope(
            policy = policy,
            request = request,
        ) { body ->
            withLiveResponseDiagnostics(LiveResponseEndpoint.INDEX) {
                json.decodeFromString(BiliEnvelope.serializer(JsonElement.serializer()), body)
            }
        }
        withLiveResponseDiagnostics(LiveResponseEndpoint.INDEX) {
            // A missing data field is passed on as JsonNull instead of null, so the response is
            // still decoded and checked.
            mapLiveIndexRooms(decodeLiveIndexData(json, response.data ?: JsonNull))
        }
    }

    /**
     * The index has only one snapshot page, so the result is tagged RECOMMENDATION_SNAPSHOT with
     * the requested page number.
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
        // A null data list yields an empty area list rather than an error.
        mapLiveAreaTree(response.data.orEmpty())
    }

    override suspend fun getAreaRooms(parentAreaId: Int, areaId: Int?, page: Int): List<LiveRoom> {
        return getAreaRoomPage(parentAreaId, areaId, page).items
    }

    /**
     * Unlike the recommendation index, this endpoint pages normally; the page number is checked in
     * liveAreaRoomsQueryParams.
     */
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
            mapLiveAreaRoomPage(response.data, parentAreaId, areaId, page)
        }
    }

    /**
     * Asks for the auto quality and returns only the URL of the line that mapLivePlaybackInfo
     * selects, or null if none is usable.
     */
    override suspend fun getRoomPlayUrl(roomId: Long): String? =
        getRoomPlaybackInfo(roomId, LIVE_QUALITY_AUTO_QN)?.url

    override suspend fun getRoomPlaybackInfo(roomId: Long, preferredQuality: Int): LivePlaybackInfo? = withContext(Dispatchers.IO) {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.LIVE_ROOM_PLAY_INFO }
        // A preferred quality of zero or below becomes blank, so qn falls back to
        // LIVE_QUALITY_AUTO_QN; for example, 0 sends qn=10000 and 400 sends qn=400.
        val qualityParam = preferredQuality.takeIf { it > 0 }?.toString().orEmpty()
        val request = requestFactory.buildRequest(
            policy,
            mapOf(
                "room_id" to roomId.toString(),
                "protocol" to "0,1",
                "format" to "0,1,2",
                "codec" to "0,1",
                "qn" to qualityParam.ifBlank { LIVE_QUALITY_AUTO_QN.toString() },
                "platform" to "web",
            ),
        )
        val response = apiExecutor.executeEnvelope(
            policy = policy,
            request = request,
        ) { body ->
            json.decodeFromString(BiliEnvelope.serializer(LiveRoomPlayInfoData.serializer()), body)
        }
        // The raw preferredQuality is passed on, not the qn that was sent, so a codec without its
        // own current quality reports it unchanged.
        mapLivePlaybackInfo(response.data, preferredQuality)
    }
}

internal const val LIVE_QUALITY_AUTO_QN = 10_000

/**
 * Flattens every stream, format, codec and host line into one line option each, then orders,
 * deduplicates and labels them. The first remaining option becomes the selected playback. Returns
 * null when the play-url block is missing or no line has both a base URL and a host.
 */
internal fun mapLivePlaybackInfo(
    data: LiveRoomPlayInfoData?,
    preferredQuality: Int
): LivePlaybackInfo? {
    val playUrl = data?.playUrlInfo?.playurl ?: return null
    val options = buildList {
        playUrl.stream.forEachIndexed { streamIndex, stream ->
            stream.format.forEachIndexed { formatIndex, format ->
                format.codec.forEachIndexed { codecIndex, codec ->
                    if (codec.baseUrl.isBlank()) return@forEachIndexed
                    // Protocol names containing "hls" are shown as HLS, and those containing
                    // "stream" as HTTP; any other name is upper-cased, with a fallback label if it
                    // is blank.
                    val protocol = when {
                        stream.protocolName.contains("hls", ignoreCase = true) -> "HLS"
                        stream.protocolName.contains("stream", ignoreCase = true) -> "HTTP"
                        else -> stream.protocolName.ifBlank { "未知协议" }.uppercase()
                    }
                    val formatName = format.formatName.ifBlank { "默认格式" }.uppercase()
                    val codecName = codec.codecName.ifBlank { "默认编码" }.uppercase()
                    val label = "$protocol · $formatName · $codecName"
                    codec.urlInfo.forEachIndexed { lineIndex, line ->
                        if (line.host.isBlank()) return@forEachIndexed
                        // Id is "<protocol>|<stream>|<format>|<codec>|<line>"
                        val id = "${stream.protocolName.lowercase()}|$streamIndex|$formatIndex|$codecIndex|$lineIndex"
                        add(
                            LivePlaybackLineOption(
                                id = id,
                                label = label,
                                url = line.host + codec.baseUrl + line.extra,
                                currentQuality = codec.currentQn.takeIf { it > 0 } ?: preferredQuality,
                                qualityOptions = codec.liveQualityOptions(playUrl.qualityDescriptions)
                            )
                        )
                    }
                }
            }
        }
    }.sortedBy { option ->
        // HLS lines come first
        if (option.id.substringBefore('|').contains("hls")) 0 else 1
    }.distinctBy { it.url }
    // sortedBy is stable and distinctBy keeps the first occurrence, so when two lines share a URL
    // the HLS one survives.
    if (options.isEmpty()) return null
    // Labels repeat when several hosts serve the same protocol, format and codec. Those options
    // get a 1-based line suffix, for example two "HLS · TS · AVC" lines become "… · 线路1" and "… ·
    // 线路2", while a unique label is left as is.
    val totalByLabel = options.groupingBy { it.label }.eachCount()
    val seenByLabel = mutableMapOf<String, Int>()
    val labeledOptions = options.map { option ->
        val index = (seenByLabel[option.label] ?: 0) + 1
        seenByLabel[option.label] = index
        if (totalByLabel[option.label] == 1) {
            option
        } else {
            option.copy(label = "${option.label} · 线路$index")
        }
    }
    // Because of the sort above, this is the first HLS line when any exists.
    val selected = labeledOptions.first()
    return LivePlaybackInfo(
        url = selected.url,
        currentQuality = selected.currentQuality,
        qualityOptions = selected.qualityOptions,
        lineOptions = labeledOptions,
        currentLineId = selected.id
    )
}

/**
 * Builds a codec's quality list in three steps. First come the accepted qualities that have a
 * non-blank description, in description order. Next come the remaining accepted qualities, highest
 * first, with a "<qn>档" label when they have no text. Last, the current quality is appended if it
 * is positive and not yet listed.
 */
private fun LiveStreamCodec.liveQualityOptions(
    descriptions: List<LiveQualityDescription>
): List<LiveQualityOption> {
    val acceptedQualities = acceptQn.filter { it > 0 }.toSet()
    // associate keeps the last description for a repeated qn, so this lookup may differ from the
    // filtered list above.
    val descriptionByQn = descriptions.associate { it.qn to it.desc.trim() }
    val qualities = descriptions
        .filter { it.qn in acceptedQualities && it.desc.isNotBlank() }
        .map { LiveQualityOption(qn = it.qn, label = it.desc.trim()) }
        .toMutableList()
    acceptedQualities
        .filterNot { qn -> qualities.any { it.qn == qn } }
        .sortedDescending()
        .forEach { qn ->
            qualities += LiveQualityOption(
                qn = qn,
                label = descriptionByQn[qn].orEmpty().ifBlank { "${qn}档" }
            )
        }
    if (currentQn > 0 && qualities.none { it.qn == currentQn }) {
        qualities += LiveQualityOption(
            qn = currentQn,
            label = descriptionByQn[currentQn].orEmpty().ifBlank { "${currentQn}档" }
        )
    }
    return qualities
}

internal fun liveIndexQueryParams(page: Int): Map<String, String> {
    // Only page 1 is allowed; other pages throw IllegalArgumentException with a message telling
    // the user to refresh.
    require(page == 1) { "直播首页只提供推荐快照，请刷新获取新内容" }
    return mapOf("platform" to "web", "web_location" to "444.8")
}

/**
 * Merges the recommended rooms with the rooms of every category block, keeping the recommended
 * ones first. Rooms without a positive id are dropped, and only the first room for each id is
 * kept.
 */
internal fun mapLiveIndexRooms(data: LiveIndexData?): List<LiveRoom> {
    require(data != null) { "直播首页响应缺少数据，请重试" }
    val recommendRooms = data.recommendRoomList ?: emptyList()
    val categoryRooms = data.roomList ?: emptyList()
    // The response counts as well formed if it has a recommend list or an explicitly empty
    // category list. Otherwise at least one category must carry a non-null list, so a response
    // with neither list fails.
    val hasKnownRoomList = data.recommendRoomList != null ||
        data.roomList?.isEmpty() == true
    require(hasKnownRoomList || categoryRooms.any { it.list != null }) { "直播首页响应缺少房间列表，请重试" }
    val allRooms = recommendRooms + categoryRooms.flatMap { it.list ?: emptyList() }
    return allRooms
        .asSequence()
        .filter { (it.roomid ?: 0L) > 0L }
        .distinctBy { it.roomid }
        .map { room ->
            LiveRoom(
                roomId = requireNotNull(room.roomid),
                title = room.title.orEmpty(),
                coverUrl = room.cover.orEmpty().ifBlank { room.userCover.orEmpty() }
                    .ifBlank { room.keyframe.orEmpty() },
                ownerName = room.uname.orEmpty(),
                onlineCount = room.online?.coerceAtLeast(0L) ?: 0L,
                areaName = room.areaV2Name.orEmpty().ifBlank { room.areaName.orEmpty() },
                parentAreaName = room.areaV2ParentName.orEmpty()
            )
        }
        .toList()
        .also { rooms ->
            require(allRooms.isEmpty() || rooms.isNotEmpty()) { "直播首页房间编号无效，请重试" }
        }
}

/**
 * Parents and children whose ids are not integers are dropped. A child with an unreadable parent
 * id inherits the id of the parent it is listed under.
 */
internal fun mapLiveAreaTree(items: List<LiveAreaParentDto>): List<LiveArea> {
    return items.mapNotNull { parent ->
        val parentId = parent.id.asIntOrNull() ?: return@mapNotNull null
        LiveArea(
            id = parentId,
            name = parent.name,
            subAreas = parent.list.mapNotNull { child ->
                val childId = child.id.asIntOrNull() ?: return@mapNotNull null
                LiveSubArea(
                    id = childId,
                    parentId = child.parentId.asIntOrNull() ?: parentId,
                    name = child.name
                )
            }
        )
    }
}

/**
 * Numeric strings such as "3" and numbers both parse; JsonNull, non-numeric text, objects and
 * arrays give null, because runCatching absorbs the jsonPrimitive failure.
 */
private fun JsonElement.asIntOrNull(): Int? = runCatching { jsonPrimitive.content.toIntOrNull() }.getOrNull()

/**
 * All ids and the page must be positive, or require throws. area_id is omitted when it is null,
 * which requests every room in the parent area, sorted by online count.
 */
internal fun liveAreaRoomsQueryParams(parentAreaId: Int, areaId: Int?, page: Int): Map<String, String> {
    require(parentAreaId > 0)
    require(areaId == null || areaId > 0)
    require(page > 0)
    return buildMap {
        put("parent_area_id", parentAreaId.toString())
        areaId?.let { put("area_id", it.toString()) }
        put("sort_type", "online")
        put("page_size", LIVE_AREA_PAGE_SIZE.toString())
        put("page", page.toString())
    }
}

/**
 * Blank covers fall back to the user cover and then the keyframe. The area name falls back to
 * areaName and the parent name to parentName.
 */
internal fun mapLiveAreaRoom(room: LiveAreaRoomDto): LiveRoom = LiveRoom(
    roomId = room.roomid,
    title = room.title,
    coverUrl = room.cover.ifBlank { room.userCover }.ifBlank { room.keyframe },
    ownerName = room.uname,
    onlineCount = room.online,
    areaName = room.areaV2Name.ifBlank { room.areaName },
    parentAreaName = room.areaV2ParentName.ifBlank { room.parentName }
)
