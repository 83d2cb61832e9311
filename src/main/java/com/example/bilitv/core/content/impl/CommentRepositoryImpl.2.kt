package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.CommentPage
import com.example.bilitv.core.model.CommentRepliesPage
import com.example.bilitv.core.model.CommentSort
import com.example.bilitv.core.network.dto.CommentMainData
import com.example.bilitv.core.network.dto.CommentRepliesData

// Response codes meaning the comment section is closed.
val CLOSED_COMMENT_CODES = setOf(12002, 12061)

fun mapCommentMainResponse(
    response: BiliEnvelope<CommentMainData>,
    aid: Long,
    sort: CommentSort,
    cursor: String?
): CommentPage {
    // Run only for its argument and cursor checks, so bad input fails before the response is
    // inspected.
    commentMainQuery(aid, sort, cursor)
    // Checked before the general failure branch, so a closed section yields an empty DISABLED page
    // instead of an exception.
    if (response.code in CLOSED_COMMENT_CODES) {
        return CommentPage(
            availability = CommentAvailability.DISABLED
        )
    }
    if (response.code != 0) {
        throw IllegalArgumentException(
            "主评论业务失败: ${response.code}"
        )
    }
    return mapCommentMainPage(requireNotNull(response.data) { "主评论响应缺少数据" }, aid, sort, cursor)
}

fun mapCommentRepliesResponse(
    response: BiliEnvelope<CommentRepliesData>,
    aid: Long,
    rootId: Long,
    page: Int
): CommentRepliesPage {
    // Same order as the main list: validate inputs, map closed codes to DISABLED, then throw on
    // any other non-zero code.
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
    return mapCommentRepliesPage(requireNotNull(response.data) { "楼中楼响应缺少数据" }, aid, rootId, page)
}
