/*
 * Actions a comment-replies screen can receive; only Enter carries data.
 */
package com.example.bilitv.feature.detail

sealed interface CommentRepliesAction {
    /**
     * Enter names the thread by the video's aid and the root comment's rootId.
     */
    data class Enter(
        val aid: Long,
        val rootId: Long,
    ) : CommentRepliesAction
    data object Refresh : CommentRepliesAction
    data object LoadMore : CommentRepliesAction
    data object Retry : CommentRepliesAction
}
