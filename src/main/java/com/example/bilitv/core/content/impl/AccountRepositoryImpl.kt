package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.AccountDataException
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.VideoInteractionState
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.ArchiveRelationData
import com.example.bilitv.core.network.dto.CreatorFollowingData
import com.example.bilitv.core.network.dto.UgcVoteData
import kotlinx.serialization.json.Json

import java.util.concurrent.CancellationException

class AccountRepositoryImpl internal constructor(
    private val apiExecutor: ApiExecutor,
    private val requestFactory: EndpointRequestFactory,
    private val json: Json,
) : AccountRepository {
    override suspend fun getLikedVideosPage(mid: String, pageKey: String?): PageResult<VideoCard> {
        require(mid.isNotBlank()) { "账号编号不可用" }
        // 最近点赞只有一页
        if (pageKey != null) {
            return PageResult(emptyList(), null, false)
        }

        return try {
            // A missing catalog entry throws here, and inside this try it surfaces as
            // AccountDataException.
            val endpoint = EndpointCatalog.all.first { it.id == EndpointId.UGC_VOTE }
            val request = requestFactory.buildRequest(
                policy = endpoint,
                queryParameters = mapOf("vmid" to mid),
            )
            val response = apiExecutor.executeEnvelope(endpoint, request) {
                json.decodeFromString(BiliEnvelope.serializer(UgcVoteData.serializer()), it)
            }
            val items = response.data?.list ?: throw AccountDataException("最近点赞响应缺少数据")
            PageResult(
                items = items.map { item ->
                    VideoCard(
                        bvid = item.bvid,
                        title = item.title,
                        coverUrl = item.pic,
                        durationText = item.duration,
                        viewCountText = item.stat?.view ?: 0L,
                        authorName = item.owner?.name.orEmpty(),
                        aid = item.aid,
                        publishTime = item.pubdate,
                    )
                },
                null,
                false,
            )
        } catch (cause: CancellationException) {
            // Coroutine cancellation must pass through unchanged, or the generic catch below would
            // turn it into a load failure.
            throw cause
        } catch (cause: Exception) {
            throw AccountDataException("最近点赞列表加载失败", cause)
        }
    }

    /**
     * Unlike the liked list, failures here are not wrapped and reach the caller as thrown.
     */
    override suspend fun getVideoInteractionState(aid: Long): VideoInteractionState {
        require(aid > 0) { "有效稿件缺少 aid" }
        val endpoint = EndpointCatalog.all.first { it.id == EndpointId.ARCHIVE_RELATION }
        val request = requestFactory.buildRequest(
            policy = endpoint,
            queryParameters = mapOf("aid" to aid.toString()),
        )
        val response = apiExecutor.executeEnvelope(endpoint, request) {
            json.decodeFromString(BiliEnvelope.serializer(ArchiveRelationData.serializer()), it)
        }
        val data = response.data ?: throw AccountDataException("互动状态响应缺少数据")
        // A negative coin count is rejected with IllegalArgumentException rather than
        // AccountDataException.
        require(data.coin >= 0) { "互动状态中的投币数量无效" }
        return VideoInteractionState(
            data.like,
            data.coin,
            data.favorite,
        )
    }

    override suspend fun isFavorite(aid: Long): Boolean {
        require(aid > 0) { "有效稿件缺少 aid" }
        // Each check makes a full relation request, and getVideoInteractionState returns like and
        // coin from that same call.
        return getVideoInteractionState(aid).favorite
    }

    override suspend fun isFollowing(mid: Long): Boolean {
        require(mid > 0)
        val endpoint = EndpointCatalog.all.first { it.id == EndpointId.CREATOR_RELATION }
        val request = requestFactory.buildRequest(
            policy = endpoint,
            queryParameters = mapOf("fid" to mid.toString()),
        )
        val response = apiExecutor.executeEnvelope(endpoint, request) {
            json.decodeFromString(BiliEnvelope.serializer(CreatorFollowingData.serializer()), it)
        }
        val data = response.data ?: throw AccountDataException("关注状态响应缺少数据")
        // attribute 为 2 或 6 时视为已关注
        return data.attribute == 2 || data.attribute == 6
    }
}
