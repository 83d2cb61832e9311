/*
 * Loads top-level comments and their nested replies from two catalogued endpoints and turns the
 * response envelopes into page models. Each public call switches to the IO dispatcher, builds a
 * query, then fetches and decodes the envelope through the shared fetch helper. It then hands the
 * result to a top-level mapper. The mappers turn closed-section codes into a DISABLED page, throw
 * on any other nonzero code, and otherwise map the data.
 */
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
import com.example.bilitv.core.model.CommentAvailability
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
     * Unknown JSON keys are skipped, so extra server fields don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Inline and reified so the serializer for T is resolved at each call site and wrapped by the
     * envelope serializer.
     */
    private suspend inline fun <reified T> fetch(
        endpoint: EndpointId,
        query: Map<String, String>,
    ): BiliEnvelope<T> {
        // first throws NoSuchElementException if the catalog has no policy with this id.
        val policy = EndpointCatalog.all.first { it.id == endpoint }
        val request = requestFactory.buildRequest(policy, query)
        // The executor supplies the raw body text, and this lambda decodes it into the typed
        // envelope.
        return apiExecutor.executeEnvelope(policy, request) { body ->
            json.decodeFromString(BiliEnvelope.serializer(json.serializersModule.serializer<T>()), body)
        }
    }

    override suspend fun getComments(
        aid: Long,
        sort: CommentSort,
        cursor: String?,
    ): CommentPage = withContext(Dispatchers.IO) {
        mapCommentMainResponse(
            response = fetch<CommentMainData>(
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
            response = fetch<CommentRepliesData>(
                EndpointId.COMMENT_REPLIES,
                commentRepliesQuery(aid, rootId, page),
            ),
            aid = aid,
            rootId = rootId,
            page = page,
        )
    }
}

// Response codes meaning the comment section is closed.
val CLOSED_COMMENT_CODES = setOf(12002, 12061)

fun mapCommentMainResponse(
    response: BiliEnvelope<CommentMainData>,
    aid: Long,
    sort: CommentSort,
    cursor: String?
): CommentPage {
    commentMainQuery(aid, sort, cursor)
    // Checked before the generic failure, so code 12002 or 12061 yields a page with only
    // availability DISABLED instead of an exception.
    if (response.code in CLOSED_COMMENT_CODES) {
        return CommentPage(
            availability = CommentAvailability.DISABLED
        )
    }
    // Any other nonzero code, for example -404, throws IllegalArgumentException, which propagates
    // out of getComments.
    if (response.code != 0) {
        throw IllegalArgumentException(
            "主评论业务失败: ${response.code}"
        )
    }
    // Code 0 with null data also fails, through requireNotNull.
    return mapCommentMainPage(requireNotNull(response.data) { "主评论响应缺少数据" }, aid, sort, cursor)
}

/**
 * Applies the same order of checks as the main mapper, but the disabled page keeps the requested
 * page number.
 */
fun mapCommentRepliesResponse(
    response: BiliEnvelope<CommentRepliesData>,
    aid: Long,
    rootId: Long,
    page: Int
): CommentRepliesPage {
    commentRepliesQuery(aid, rootId, page)
    if (response.code in CLOSED_COMMENT_CODES) {
        return CommentRepliesPage(
            page = page,
            availability = CommentAvailability.DISABLED
        )
    }
    if (response.code != 0) {
        throw IllegalArgumentException(
            "楼中楼业务失败: ${response.code}"
        )
    }
    // A missing data object on a success code throws here too, so callers never receive a page
    // built from null.
    return mapCommentRepliesPage(requireNotNull(response.data) { "楼中楼响应缺少数据" }, aid, rootId, page)
}
