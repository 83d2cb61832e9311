/*
 * Builds the query maps for top-level and reply comment requests and turns their decoded responses
 * into CommentPage and CommentRepliesPage, rejecting any response that does not match the request.
 * The top-level cursor is an opaque JSON string holding aid, sort and the server's offset.
 * mapCommentMainPage writes it, and commentMainQuery reads and checks it on the next request. Both
 * mapping functions first rerun their query builder to check the inputs. They then share
 * mapVideoComment, which throws on an entry for the wrong video or floor and returns null for an
 * entry missing its id, parent or message.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.CommentPage
import com.example.bilitv.core.model.CommentRepliesPage
import com.example.bilitv.core.model.CommentSort
import com.example.bilitv.core.model.VideoComment
import com.example.bilitv.core.network.dto.CommentDto
import com.example.bilitv.core.network.dto.CommentMainData
import com.example.bilitv.core.network.dto.CommentRepliesData
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

const val COMMENT_REPLY_PAGE_SIZE = 20

/**
 * Decodes and encodes CommentContinuation cursors. Unknown keys are ignored, so a cursor string
 * carrying extra fields still decodes.
 */
private val commentCursorJson = Json {
    ignoreUnknownKeys = true
}

fun commentMainQuery(aid: Long, sort: CommentSort, cursor: String?): Map<String, String> {
    require(aid > 0) { "评论视频编号无效" }
    // A null cursor means the first page, and the offset is sent as an empty string. A cursor that
    // is not valid JSON throws from decodeFromString.
    val offset = cursor?.let {
        val continuation = commentCursorJson.decodeFromString<CommentContinuation>(it)
        // A cursor minted for another video or another sort is rejected, so it cannot be replayed
        // against a different list.
        require(continuation.aid == aid && continuation.sort == sort && continuation.offset.isNotEmpty()) {
            "评论游标与视频或排序不匹配"
        }
        continuation.offset
    }
    return mapOf(
        "type" to "1",
        "oid" to aid.toString(),
        "mode" to commentMode(sort).toString(),
        "pagination_str" to JsonObject(
            mapOf("offset" to JsonPrimitive(offset.orEmpty()))
        ).toString(),
        "plat" to "1",
        "web_location" to "1315875"
    )
}

fun commentRepliesQuery(aid: Long, rootId: Long, page: Int): Map<String, String> {
    // All three values must be positive. The page size is fixed, so callers only choose the page
    // number.
    require(aid > 0 && rootId > 0 && page > 0) { "楼中楼评论编号或页码无效" }
    return mapOf(
        "type" to "1",
        "oid" to aid.toString(),
        "root" to rootId.toString(),
        "pn" to page.toString(),
        "ps" to COMMENT_REPLY_PAGE_SIZE.toString()
    )
}

fun mapCommentMainPage(
    data: CommentMainData,
    aid: Long,
    sort: CommentSort,
    requestedCursor: String?
): CommentPage {
    require(aid > 0) { "评论视频编号无效" }
    val expectedMode = commentMode(sort)
    // Called only for its checks on aid, sort and the requested cursor. The query map it returns
    // is discarded.
    commentMainQuery(aid, sort, requestedCursor)
    val cursor = requireNotNull(data.cursor) { "主评论响应缺少游标" }
    // A response without a mode is accepted, and only a present mode that differs from the
    // requested sort fails.
    if (cursor.mode != null) {
        require(cursor.mode == expectedMode) { "主评论响应排序不匹配" }
    }
    val isEnd = requireNotNull(cursor.isEnd) { "主评论响应缺少结束标识" }
    // A negative total is treated as unknown (null).
    val allCount = cursor.allCount?.takeIf { it >= 0 }
    // Pinned comments come first and are flagged as such.
    val roots = (data.topReplies.orEmpty() + listOfNotNull(data.top?.upper, data.top?.admin, data.top?.vote))
        .map { it to true }
        .plus(data.replies.orEmpty().map { it to false })
    // A missing reply list is allowed only on the final page.
    require(data.replies != null || isEnd) { "主评论响应缺少评论列表" }
    // Top-level entries must have root 0. distinctBy keeps the first occurrence, so a comment that
    // is both pinned and in the regular list stays flagged as pinned.
    val mapped = roots.mapNotNull { (comment, pinned) -> mapVideoComment(comment, aid, 0L, pinned) }
        .distinctBy { it.id }
    // Entries that map to null are dropped silently, but the page fails if every entry was
    // dropped.
    require(roots.isEmpty() || mapped.isNotEmpty()) { "主评论条目无法识别" }
    val nextOffset = if (isEnd) null else {
        cursor.paginationReply?.nextOffset?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("主评论响应缺少下一页游标")
    }
    val nextCursor = nextOffset?.let {
        commentCursorJson.encodeToString(
            CommentContinuation(
                aid = aid,
                sort = sort,
                offset = it
            )
        )
    }
    // If the server hands back the same offset, re-encoding gives a cursor equal to the requested
    // one, and paging would loop, so it fails here.
    require(isEnd || nextCursor != requestedCursor) {
        "主评论游标未推进"
    }
    return CommentPage(
        items = mapped,
        hasMore = !isEnd,
        nextCursor = nextCursor,
        totalCount = allCount
    )
}

fun mapCommentRepliesPage(
    data: CommentRepliesData,
    aid: Long,
    rootId: Long,
    requestedPage: Int
): CommentRepliesPage {
    // Reused to check the ids and page number before reading the response.
    commentRepliesQuery(aid, rootId, requestedPage)
    val responsePage = requireNotNull(data.page) { "楼中楼响应缺少分页信息" }
    val page = responsePage.num?.takeIf { it > 0 }
        ?: throw IllegalArgumentException("楼中楼响应页码无效")
    require(page == requestedPage) { "楼中楼响应页码不匹配" }
    val size = responsePage.size?.takeIf { it > 0 }
        ?: throw IllegalArgumentException("楼中楼响应每页数量无效")
    val count = responsePage.count?.takeIf { it >= 0 }
    // The (page - 1L) term makes the product a Long. For example, page 3, size 20 and count 40
    // give 40 >= 40, so the page is past the end and may lack replies.
    val reachedEnd = count != null && (page - 1L) * size >= count
    require(data.replies != null || reachedEnd) { "楼中楼响应缺少评论列表" }
    // The root comment is optional, but if present it must map successfully and carry the
    // requested id.
    val root = data.root?.let {
        mapVideoComment(it, aid, 0L)
            ?: throw IllegalArgumentException(
                "楼中楼主评论无法识别"
            )
    }
    if (root != null) {
        require(root.id == rootId) { "楼中楼主评论编号不匹配" }
    }
    val replies = data.replies.orEmpty()
    // Replies must belong to rootId, which mapVideoComment enforces.
    val mapped = replies.mapNotNull { mapVideoComment(it, aid, rootId) }.distinctBy { it.id }
    require(replies.isEmpty() || mapped.isNotEmpty()) { "楼中楼评论条目无法识别" }
    // With a known count, page 2, size 20 and count 45 give 40 < 45, so there is more. Without a
    // count, a full page is taken to mean more may follow.
    return CommentRepliesPage(
        items = mapped,
        root = root,
        page = page,
        hasMore = if (count != null) page.toLong() * size < count else replies.size >= size,
        totalCount = count
    )
}

/**
 * expectedRoot is 0 for top-level comments. A wrong video, type or root throws, while unusable ids
 * or a missing message return null so callers can skip the entry.
 */
private fun mapVideoComment(
    dto: CommentDto,
    aid: Long,
    expectedRoot: Long,
    isPinned: Boolean = false
): VideoComment? {
    // A missing oid yields null, which never equals a positive aid, so it throws.
    require(dto.oid.numericIdentity(dto.oidString) == aid && dto.type == 1) {
        "评论所属视频或类型不匹配"
    }
    val rootId = dto.root.numericIdentity(dto.rootString)
    require(rootId == expectedRoot) { "评论所属楼层不匹配" }
    // Each ?: return null exits mapVideoComment itself, not just the argument, so no VideoComment
    // is built. The author id falls back from member.mid to dto.mid, and negative counts become
    // null.
    return VideoComment(
        id = dto.rpid.numericIdentity(dto.rpidString)?.takeIf { it > 0 }
            ?: return null,
        aid = aid,
        rootId = expectedRoot,
        parentId = dto.parent.numericIdentity(dto.parentString)?.takeIf { it >= 0 }
            ?: return null,
        authorMid = dto.member?.mid.numericIdentity(null)?.takeIf { it > 0 }
            ?: dto.mid.numericIdentity(null)?.takeIf { it > 0 },
        authorName = dto.member?.uname.orEmpty(),
        authorFaceUrl = dto.member?.avatar.orEmpty(),
        message = dto.content?.message ?: return null,
        publishedAtEpochSeconds = dto.ctime?.takeIf { it > 0 },
        likeCount = dto.like?.takeIf { it >= 0 },
        replyCount = dto.rcount?.takeIf { it >= 0 },
        isPinned = isPinned
    )
}

// Reads a numeric id from a JSON primitive, falling back to its string form.
private fun JsonElement?.numericIdentity(alias: String?): Long? {
    (this as? JsonPrimitive)?.longOrNull?.let { return it }
    return alias?.toLongOrNull()
}

/**
 * The when is exhaustive, so adding a CommentSort value requires a mode here.
 */
private fun commentMode(sort: CommentSort): Int = when (sort) {
    CommentSort.HOT -> 3
    CommentSort.LATEST -> 2
}
