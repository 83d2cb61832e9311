/*
 * Shared comment-loading helpers: the empty-page cap and the merge filter used by the view model.
 */
@file:JvmName("VideoCommentsViewModelKt")

package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoComment

/**
 * Upper bound on empty pages fetched in one automatic run.
 */
const val MAX_EMPTY_COMMENT_PAGES = 3

/** 合并后按 id 去重，只保留属于该视频且位于 rootId 之下的常规评论。 */
fun mergeComments(
    existing: List<VideoComment>,
    next: List<VideoComment>,
    aid: Long,
    rootId: Long,
): List<VideoComment> =
    (existing + next)
        .filter { it.id > 0L && it.aid == aid && it.type == 1 && it.rootId == rootId && it.id != rootId }
        .distinctBy { it.id }
