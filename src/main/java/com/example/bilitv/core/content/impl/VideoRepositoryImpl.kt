/*
 * Fetches video details, related videos, collection pages, PGC season data and play URLs. Each
 * call follows the same path: find the endpoint policy in EndpointCatalog, build a request with
 * EndpointRequestFactory, execute it through ApiExecutor with a JSON decoding lambda, then map the
 * DTO to a model. Every public call runs on Dispatchers.IO. Both playback calls first ensure
 * buvid3 and play cookies on the shared BiliHttpClient. Their results pass through one builder
 * that turns quality lists, DASH tracks and durl segments into a PlaybackDescriptor.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.PgcLoginRequiredException
import com.example.bilitv.core.content.PgcPlaybackUnavailableException
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.model.ContentRef
import com.example.bilitv.core.model.DashDescriptor
import com.example.bilitv.core.model.DashTrack
import com.example.bilitv.core.model.DurlSegment
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PgcSeason
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackRequest
import com.example.bilitv.core.model.QualityOption
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoCollectionPage
import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.PgcPlayUrlResponse
import com.example.bilitv.core.network.dto.PgcSeasonResponse
import com.example.bilitv.core.network.dto.PlayUrlData
import com.example.bilitv.core.network.dto.UgcCollectionInfoDto
import com.example.bilitv.core.network.dto.UgcCollectionResourcesDto
import com.example.bilitv.core.network.dto.VideoViewData
import com.example.bilitv.core.model.VideoPage

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Singleton
class VideoRepositoryImpl @Inject constructor(
    private val httpClient: BiliHttpClient,
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
) : VideoRepository {
    /**
     * ignoreUnknownKeys lets decoding succeed when responses carry fields the DTOs do not declare;
     * one instance is shared by every decoder lambda here.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun getDetail(bvid: String): VideoDetail {
        // require throws IllegalArgumentException for a blank BV string before any network work
        // starts.
        require(bvid.isNotBlank()) { "视频 BV 号不可为空" }
        return getDetailByQuery(mapOf("bvid" to bvid))
    }

    override suspend fun getDetailByAid(aid: Long): VideoDetail {
        // A non-positive aid is rejected with IllegalArgumentException before any request is
        // built.
        require(aid > 0L) { "视频 aid 必须为正数" }
        return getDetailByQuery(mapOf("aid" to aid.toString()))
    }

    /**
     * Serves both detail lookups, so the query holds either bvid or aid. first throws
     * NoSuchElementException if the catalog lacks the VIDEO_VIEW policy. An envelope with null
     * data becomes VideoFetchException; otherwise toVideoDetail maps it, including the embedded
     * collection.
     */
    private suspend fun getDetailByQuery(queryParams: Map<String, String>): VideoDetail = withContext(Dispatchers.IO) {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.VIDEO_VIEW }
        val request = requestFactory.buildRequest(
            policy = policy,
            queryParams = queryParams,
        )
        val envelope = apiExecutor.executeEnvelope(policy = policy, request = request) { raw ->
            json.decodeFromString(BiliEnvelope.serializer(VideoViewData.serializer()), raw)
        }
        val data = envelope.data ?: throw VideoFetchException("Video detail response has no data")
        data.toVideoDetail()
    }

    override suspend fun getRelatedVideos(bvid: String): List<VideoCard> = withContext(Dispatchers.IO) {
        require(bvid.isNotBlank()) { "相关视频查询缺少 BV 号" }
        val policy = EndpointCatalog.all.first { it.id == EndpointId.VIDEO_RELATED }
        val request = requestFactory.buildRequest(
            policy = policy,
            queryParams = mapOf("bvid" to bvid),
        )
        val envelope = apiExecutor.executeEnvelope(policy = policy, request = request) { raw ->
            json.decodeFromString(BiliEnvelope.serializer(ListSerializer(VideoViewData.serializer())), raw)
        }
        val data = envelope.data ?: throw VideoFetchException("Related video response has no data")
        // Entries with a blank bvid are dropped, the requested video itself is removed, and
        // duplicates keep their first occurrence, so response order is preserved. Example: for
        // bvid X, the list [A, X, A, blank] gives [A].
        data.asSequence()
            .mapNotNull { it.toRelatedVideoCard() }
            .filterNot { it.bvid == bvid }
            .distinctBy(VideoCard::bvid)
            .toList()
    }

    override suspend fun getVideoCollectionPage(
        collection: VideoCollection,
        afterAid: Long,
    ): VideoCollectionPage = withContext(Dispatchers.IO) {
        // Paging is delegated to loadVideoCollectionPage with two lambdas: one loads the
        // collection identity, the other loads the resource page after afterAid. Each lambda
        // throws VideoFetchException when its envelope has no data. When and whether they run is
        // decided by loadVideoCollectionPage.
        loadVideoCollectionPage(
            collection = collection,
            afterAid = afterAid,
            loadInfo = {
                val infoPolicy = EndpointCatalog.all.first { it.id == EndpointId.UGC_COLLECTION_INFO }
                val infoRequest = requestFactory.buildRequest(
                    policy = infoPolicy,
                    queryParams = ugcCollectionInfoQuery(collection.id),
                )
                val infoEnvelope = apiExecutor.executeEnvelope(policy = infoPolicy, request = infoRequest) { raw ->
                    json.decodeFromString(BiliEnvelope.serializer(UgcCollectionInfoDto.serializer()), raw)
                }
                infoEnvelope.data ?: throw VideoFetchException("合集身份响应缺少数据")
            },
            loadResources = {
                val pagePolicy = EndpointCatalog.all.first { it.id == EndpointId.UGC_COLLECTION_PAGE }
                val pageRequest = requestFactory.buildRequest(
                    policy = pagePolicy,
                    queryParams = ugcCollectionPageQuery(collection.id, afterAid),
                )
                val pageEnvelope = apiExecutor.executeEnvelope(policy = pagePolicy, request = pageRequest) { raw ->
                    json.decodeFromString(BiliEnvelope.serializer(UgcCollectionResourcesDto.serializer()), raw)
                }
                pageEnvelope.data ?: throw VideoFetchException("合集分页响应缺少数据")
            },
        )
    }

    override suspend fun getPlayback(request: PlaybackRequest): PlaybackDescriptor = withContext(Dispatchers.IO) {
        // Only UGC refs are served here; PGC and live refs throw before any cookie or network
        // work.
        val bvid = when (val ref = request.ref) {
            is ContentRef.Ugc -> ref.bvid
            is ContentRef.Pgc -> throw VideoFetchException("PGC playback uses getPgcPlayback(epId)")
            is ContentRef.Live -> throw VideoFetchException("Live uses live.room_play_info, not playurl")
        }
        // A null cid fails fast, since the play-url query needs it.
        val cid = request.cid ?: throw VideoFetchException("UGC playback requires cid")
        val policy = EndpointCatalog.all.first { it.id == EndpointId.VIDEO_PLAYURL }
        // Both cookie steps run before the play-url request is built and sent.
        httpClient.ensureBuvid3()
        httpClient.ensurePlayCookies()
        val fnval = 4048
        // qn falls back to 80 when no quality is requested; the remaining parameters are fixed
        // values passed as they stand.
        val httpRequest = requestFactory.buildRequest(
            policy = policy,
            queryParams = mapOf(
                "bvid" to bvid,
                "cid" to cid.toString(),
                "qn" to (request.quality ?: 80).toString(),
                "fnval" to fnval.toString(),
                "fnver" to "0",
                "fourk" to "1",
                "voice_balance" to "1",
                "web_location" to "1315873",
                "gaia_source" to "pre-load",
                "isGaiaAvoided" to "true",
            ),
        )
        val envelope = apiExecutor.executeEnvelope(policy = policy, request = httpRequest) { raw ->
            json.decodeFromString(BiliEnvelope.serializer(PlayUrlData.serializer()), raw)
        }
        val data = envelope.data ?: throw VideoFetchException("Playurl response has no data")
        // The content key is ugc:<bvid>:<cid>; for example, bvid BV1ab and cid 42 give
        // ugc:BV1ab:42.
        buildPlaybackDescriptor(
            contentKey = "ugc:$bvid:$cid",
            data = data,
        )
    }

    override suspend fun getPgcSeason(seasonId: Long): PgcSeason = withContext(Dispatchers.IO) {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.PGC_SEASON }
        val request = requestFactory.buildRequest(
            policy = policy,
            queryParams = mapOf("season_id" to seasonId.toString()),
        )
        // The season response carries its own code, message and result rather than an envelope, so
        // executeBusinessResponse is used. A null result becomes VideoFetchException that quotes
        // the code and message.
        val response = apiExecutor.executeBusinessResponse(policy = policy, request = request) { raw ->
            json.decodeFromString(PgcSeasonResponse.serializer(), raw)
        }
        val result = response.result
            ?: throw VideoFetchException("PGC season API error code=${response.code}: ${response.message}")
        // The response seasonId is used only when positive; otherwise the requested id is kept, so
        // a response value of 0 for a request of 123 yields 123. Areas and genres drop blank and
        // repeated names but keep first-seen order. The rating score is kept only when finite and
        // within 0 to 10 inclusive, and the count only when non-negative; otherwise both are null.
        PgcSeason(
            seasonId = result.seasonId.takeIf { it > 0L } ?: seasonId,
            title = result.title,
            coverUrl = result.cover,
            episodes = result.episodes.map { episode ->
                PgcEpisode(
                    epId = episode.id,
                    title = episode.title,
                    coverUrl = episode.cover,
                    duration = pgcDurationSeconds(episode.duration),
                    indexShow = episode.indexShow.ifBlank { episode.index },
                    // bvid/aid/cid 原样透传。
                    bvid = episode.bvid,
                    aid = episode.aid,
                    cid = episode.cid,
                )
            },
            synopsis = result.evaluate.orEmpty().trim(),
            areas = result.areas.orEmpty().map { it.name }.filter(String::isNotBlank).distinct(),
            genres = result.styles.orEmpty().filter(String::isNotBlank).distinct(),
            publishTime = result.publish?.displayTime.orEmpty(),
            updateSummary = result.newEpisode?.desc.orEmpty(),
            ratingScore = result.rating?.score?.takeIf { score -> score.isFinite() && score in 0.0..10.0 },
            ratingCount = result.rating?.count?.takeIf { count -> count >= 0L },
            actors = result.actors.orEmpty().trim(),
            staff = result.staff.orEmpty().trim(),
        )
    }

    override suspend fun getPgcPlayback(
        epId: Long,
        quality: Int?,
        bvid: String,
        aid: Long,
        cid: Long,
    ): PlaybackDescriptor = withContext(Dispatchers.IO) {
        // The flow mirrors UGC playback but is keyed by ep_id, and an empty result is turned into
        // one of two typed exceptions depending on login state.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.PGC_PLAYURL }
        httpClient.ensureBuvid3()
        httpClient.ensurePlayCookies()
        // Read after cookie setup; this flag decides whether try_look is sent and which exception
        // an empty result raises.
        val isLoggedIn = httpClient.cookieStore.hasSessData()
        val queryParams = mutableMapOf(
            "ep_id" to epId.toString(),
            "qn" to (quality ?: 80).toString(),
            "fnval" to 4048.toString(),
            "fnver" to "0",
            "fourk" to "1",
            "from_client" to "BROWSER",
            "drm_tech_type" to "2",
        )
        // Optional ids are added only when usable: a blank bvid or a non-positive aid or cid is
        // left out, and avid is the query name for aid. With all three left out, ep_id alone
        // identifies the episode.
        if (bvid.isNotBlank()) queryParams["bvid"] = bvid
        if (aid > 0L) queryParams["avid"] = aid.toString()
        if (cid > 0L) queryParams["cid"] = cid.toString()
        // 未登录时请求试看
        if (!isLoggedIn) queryParams["try_look"] = "1"
        val request = requestFactory.buildRequest(
            policy = policy,
            queryParams = queryParams,
        )
        val response = apiExecutor.executeBusinessResponse(policy = policy, request = request) { raw ->
            json.decodeFromString(PgcPlayUrlResponse.serializer(), raw)
        }
        val result = response.result
            ?: throw VideoFetchException("PGC playurl response has no result")
        // A result is playable only with a non-empty DASH video list or at least one durl segment.
        val hasDash = result.dash?.video?.isNotEmpty() == true
        val hasDurl = result.durl.isNotEmpty()
        // With nothing playable, PgcLoginRequiredException is thrown when hasSessData was false,
        // and PgcPlaybackUnavailableException when it was true.
        if (!hasDash && !hasDurl) {
            if (!isLoggedIn) {
                throw PgcLoginRequiredException(epId)
            } else {
                throw PgcPlaybackUnavailableException(
                    epId,
                    "dash/durl empty with valid session",
                )
            }
        }
        // The content key is pgc:<epId>; for example, epId 7 gives pgc:7.
        buildPlaybackDescriptor(
            contentKey = "pgc:$epId",
            data = result,
        )
    }

    private fun buildPlaybackDescriptor(
        contentKey: String,
        data: PlayUrlData,
    ): PlaybackDescriptor {
        // Qualities come from supportFormats when that list is non-empty. Otherwise acceptQuality
        // is zipped with acceptDescription, which stops at the shorter list: 3 qualities with 2
        // descriptions give 2 options, each with no codecs.
        val qualities = if (data.supportFormats.isEmpty()) {
            data.acceptQuality.zip(data.acceptDescription) { quality, description ->
                QualityOption(qn = quality, description = description, codecs = emptyList())
            }
        } else {
            // newDescription is preferred, and displayDesc is used when it is blank.
            data.supportFormats.map {
                QualityOption(
                    qn = it.quality,
                    description = it.newDescription.ifBlank { it.displayDesc },
                    codecs = it.codecs.orEmpty(),
                )
            }
        }
        // Subtitles are always empty here. A non-positive quality gives a null selectedQuality,
        // and dash is null when the response has no dash block.
        return PlaybackDescriptor(
            contentKey = contentKey,
            durationMs = data.timelength,
            qualities = qualities,
            subtitles = emptyList(),
            selectedQuality = data.quality.takeIf { it > 0 },
            dash = data.dash?.let { dash ->
                DashDescriptor(
                    video = dash.video.map {
                        // Video tracks keep width, height and frame rate; a null backup list
                        // becomes empty.
                        DashTrack(
                            id = it.id,
                            mimeType = it.mimeType,
                            codecs = it.codecs,
                            bandwidth = it.bandwidth,
                            width = it.width,
                            height = it.height,
                            frameRate = it.frameRate,
                            baseUrl = it.baseUrl,
                            backupUrls = it.backupUrl.orEmpty(),
                        )
                    },
                    audio = dash.audio.map {
                        // Audio tracks pass no width, height or frame rate, so those take the
                        // DashTrack defaults.
                        DashTrack(
                            id = it.id,
                            mimeType = it.mimeType,
                            codecs = it.codecs,
                            bandwidth = it.bandwidth,
                            baseUrl = it.baseUrl,
                            backupUrls = it.backupUrl.orEmpty(),
                        )
                    },
                )
            },
            durl = data.durl.map {
                // durl segments are copied in response order, with a null backup list turned into
                // an empty one.
                DurlSegment(
                    order = it.order,
                    length = it.length,
                    size = it.size,
                    url = it.url,
                    backupUrls = it.backupUrl.orEmpty(),
                )
            },
        )
    }
}

/**
 * A missing owner or stat gives empty strings and zero counts, and a non-positive owner mid
 * becomes 0. Tags are always empty. collection is null when the season is absent or fails the id
 * and mid check in toVideoCollection.
 */
internal fun VideoViewData.toVideoDetail(): VideoDetail = VideoDetail(
    bvid = bvid,
    aid = aid,
    title = title,
    description = description,
    ownerName = owner?.name.orEmpty(),
    ownerAvatar = owner?.face.orEmpty(),
    viewCount = stat?.view ?: 0,
    danmakuCount = stat?.danmaku ?: 0,
    duration = duration,
    coverUrl = pic,
    pages = pages.map { VideoPage(it.cid, it.page, it.part, it.duration) },
    tags = emptyList(),
    publishedAtEpochSeconds = pubdate,
    ownerMid = owner?.mid?.takeIf { it > 0 } ?: 0L,
    collection = ugcSeason?.toVideoCollection(),
)

/**
 * A blank bvid returns null, which getRelatedVideos filters out. A missing stat or owner gives a
 * zero view count and an empty owner name.
 */
internal fun VideoViewData.toRelatedVideoCard(): VideoCard? {
    if (bvid.isBlank()) return null
    return VideoCard(
        bvid = bvid,
        title = title,
        coverUrl = pic,
        duration = duration,
        viewCount = stat?.view ?: 0,
        ownerName = owner?.name.orEmpty(),
        aid = aid,
        publishedAtEpochSeconds = pubdate,
    )
}
