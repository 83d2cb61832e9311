/*
 * Contract for loading comments by aid, with cursor paging and hot sorting by default, plus
 * page-numbered replies under a root comment.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.CommentPage
import com.example.bilitv.core.model.CommentRepliesPage
import com.example.bilitv.core.model.CommentSort

interface CommentRepository {
    suspend fun getComments(
        aid: Long,
        sort: CommentSort = CommentSort.HOT,
        cursor: String? = null,
    ): CommentPage

    suspend fun getReplies(aid: Long, rootId: Long, page: Int = 1): CommentRepliesPage
}
