/*
 * Fetches video rankings and PGC data (rankings, filter catalogs, filtered index pages and
 * recommendation feeds) and maps the responses into app models. Every method follows the same
 * path. It looks up an endpoint policy in EndpointCatalog by id, builds a request with query
 * parameters through requestFactory, and runs it with apiExecutor.executeEnvelope, which decodes
 * the body as a BiliEnvelope around a DTO. All of this work runs on Dispatchers.IO. The PGC
 * methods throw IllegalArgumentException when the envelope has no data, while getRanking falls
 * back to an empty list.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.CategoryRepository
import com.example.bilitv.core.content.PgcFilterOptions
import com.example.bilitv.core.model.PagedPgcRecommendations
import com.example.bilitv.core.model.PagedPgcVideos
import com.example.bilitv.core.model.PgcFilterCatalog
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.PgcConditionData
import com.example.bilitv.core.network.dto.PgcIndexData
import com.example.bilitv.core.network.dto.PgcRankingData
import com.example.bilitv.core.network.dto.PgcRecommendationData
import com.example.bilitv.core.network.dto.PopularData
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class CategoryRepositoryImpl @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
) : CategoryRepository {
    /**
     * Shared by every decode here; ignoreUnknownKeys lets responses carry fields the DTOs do not
     * declare without failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    override suspend fun getRanking(rid: Int): List<VideoCard> = withContext(Dispatchers.IO) {
        // first throws NoSuchElementException if the catalog holds no entry with this id; the same
        // holds for each lookup below.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.HOME_RANKING }
        val request = requestFactory.buildRequest(policy, mapOf("rid" to rid.toString(), "type" to "all"))
        apiExecutor.executeEnvelope(policy, request) {
            json.decodeFromString(BiliEnvelope.serializer(PopularData.serializer()), it)
        }.data?.list.orEmpty().map {
            VideoCard(
                it.bvid,
                it.title,
                it.pic,
                it.duration,
                it.stat?.view ?: 0,
                it.owner?.name.orEmpty(),
                publishedAtEpochSeconds = it.pubdate,
            )
        }
    }

    /**
     * Passing day = null means no "day" parameter is sent.
     */
    override suspend fun getPgcRank(seasonType: Int): List<VideoCard> =
        getPgcRank(seasonType = seasonType, day = null)

    override suspend fun getPgcRank(seasonType: Int, day: Int?): List<VideoCard> =
        withContext(Dispatchers.IO) {
            // Rejects an unknown season type with IllegalArgumentException before any request is
            // made.
            require(seasonType in pgcSeasonTypes) { "无效影视类别" }

            val policy = EndpointCatalog.all.first { it.id == EndpointId.PGC_RANK }
            val params = buildMap {
                put("season_type", seasonType.toString())
                // The day parameter is only added when given, so day = 3 sends season_type and
                // day=3, while null sends season_type alone.
                if (day != null) {
                    put("day", day.toString())
                }
            }
            val request = requestFactory.buildRequest(policy, params)
            val data = apiExecutor.executeEnvelope(policy, request) {
                json.decodeFromString(BiliEnvelope.serializer(PgcRankingData.serializer()), it)
            }.data
            // A null list counts as a malformed response, but an empty list passes through and
            // yields an empty result.
            val rankingItems = data?.list
                ?: throw IllegalArgumentException("影视排行响应缺少列表")
            val cards = rankingItems
                .filter { it.seasonId > 0 && it.title.isNotBlank() }
                .map {
                    VideoCard(
                        bvid = "",
                        title = it.title,
                        coverUrl = it.cover,
                        duration = 0,
                        viewCount = it.stat?.view ?: 0,
                        ownerName = it.newEpisode?.indexShow.orEmpty(),
                        seasonId = it.seasonId.takeIf { seasonId -> seasonId > 0 },
                    )
                }

            // distinctBy keeps the first card for each season id, so ranking order is preserved.
            // It throws only when the server returned items but none survived filtering: five
            // items that all have seasonId 0 give an error, while zero items give an empty list.
            cards.distinctBy { it.seasonId }.also { unique ->
                if (rankingItems.isNotEmpty() && unique.isEmpty()) {
                    throw IllegalArgumentException("影视排行没有有效稿件身份")
                }
            }
        }

    override suspend fun getPgcFilterCatalog(seasonType: Int): PgcFilterCatalog =
        withContext(Dispatchers.IO) {
            require(seasonType in pgcSeasonTypes) { "无效影视类别" }
            val policy = EndpointCatalog.all.first { it.id == EndpointId.PGC_FILTER_CONDITION }
            val request = requestFactory.buildRequest(
                policy = policy,
                queryParams = mapOf(
                    "season_type" to seasonType.toString(),
                    "type" to "1",
                ),
            )
            val data = apiExecutor.executeEnvelope(policy, request) {
                json.decodeFromString(BiliEnvelope.serializer(PgcConditionData.serializer()), it)
            }.data ?: throw IllegalArgumentException("影视筛选目录为空")
            data.toPgcFilterCatalog(seasonType)
        }

    override suspend fun getPgcFilter(
        seasonType: Int,
        options: PgcFilterOptions,
        page: Int,
    ): PagedPgcVideos = withContext(Dispatchers.IO) {
        // The season type is not checked here. The query comes from pgcFilterQueryParams, and the
        // requested page number is handed to toPgcVideoPage.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.PGC_FILTER }
        val request = requestFactory.buildRequest(
            policy = policy,
            queryParams = pgcFilterQueryParams(seasonType, options, page),
        )
        val data = apiExecutor.executeEnvelope(policy, request) {
            json.decodeFromString(BiliEnvelope.serializer(PgcIndexData.serializer()), it)
        }.data ?: throw IllegalArgumentException("影视索引响应为空")
        data.toPgcVideoPage(page)
    }

    override suspend fun getPgcRecommendations(
        seasonType: Int,
        cursor: Long?,
    ): PagedPgcRecommendations = withContext(Dispatchers.IO) {
        // Negative cursors are rejected, while null stands for starting from the beginning.
        require(cursor == null || cursor >= 0L) { "无效影视推荐游标" }
        val name = pgcRecommendationName(seasonType)
        // Season types 1 and 4 go to PGC_FEED_V3 and every other type goes to PGC_FEED.
        val endpointId = if (seasonType == 1 || seasonType == 4) EndpointId.PGC_FEED_V3 else EndpointId.PGC_FEED
        val policy = EndpointCatalog.all.first { it.id == endpointId }
        val request = requestFactory.buildRequest(
            policy = policy,
            queryParams = mapOf(
                "name" to name,
                "coursor" to (cursor ?: 0L).toString(),
                "new_cursor_status" to "true",
            ),
        )
        val data = apiExecutor.executeEnvelope(policy, request) {
            json.decodeFromString(BiliEnvelope.serializer(PgcRecommendationData.serializer()), it)
        }.data ?: throw IllegalArgumentException("影视推荐响应为空")
        data.toPgcRecommendations(requestedCursor = cursor)
    }

}
