/*
 * A closed set of comment-list actions; only Enter and SortSelected carry data, the aid and a
 * CommentSort.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.CommentSort

sealed interface VideoCommentsAction {
    data class Enter(val aid: Long) : VideoCommentsAction
    data class SortSelected(val sort: CommentSort) : VideoCommentsAction
    data object Refresh : VideoCommentsAction
    data object Retry : VideoCommentsAction
    data object LoadMore : VideoCommentsAction
}
