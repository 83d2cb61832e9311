package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.CommentRepository
import com.example.bilitv.core.model.CommentPage
import com.example.bilitv.core.model.CommentRepliesPage
import com.example.bilitv.core.model.CommentSort
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.CommentMainData
import com.example.bilitv.core.network.dto.CommentRepliesData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CommentRepositoryImpl @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
) : CommentRepository {

    /**
     * Response fields the DTOs do not declare are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Inline with reified T so the serializer for T is looked up at each call site; type erasure
     * would otherwise lose it.
     */
    private suspend inline fun <reified T> fetch(
        endpoint: EndpointId,
        query: Map<String, String>,
    ): BiliEnvelope<T> {
        // first throws NoSuchElementException if the catalog has no policy for this endpoint, so
        // every EndpointId used here must be listed.
        val policy = EndpointCatalog.all.first { it.id == endpoint }
        val request = requestFactory.buildRequest(policy, query)
        return apiExecutor.executeEnvelope(policy, request) { body ->
            json.decodeFromString(BiliEnvelope.serializer(json.serializersModule.serializer<T>()), body)
        }
    }

    /**
     * Runs the request and decoding on the IO dispatcher, off the caller's thread.
     */
    override suspend fun getComments(
        aid: Long,
        sort: CommentSort,
        cursor: String?,
    ): CommentPage = withContext(Dispatchers.IO) {
        mapCommentMainResponse(
            envelope = fetch<CommentMainData>(
                EndpointId.COMMENT_MAIN,
                commentMainQuery(aid, sort, cursor),
            ),
            aid = aid,
            sort = sort,
            cursor = cursor,
        )
    }

    override suspend fun getReplies(
        aid: Long,
        rootId: Long,
        page: Int,
    ): CommentRepliesPage = withContext(Dispatchers.IO) {
        mapCommentRepliesResponse(
            envelope = fetch<CommentRepliesData>(
                EndpointId.COMMENT_REPLIES,
                commentRepliesQuery(aid, rootId, page),
            ),
            aid = aid,
            rootId = rootId,
            page = page,
        )
    }
}
