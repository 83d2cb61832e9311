/*
 * Reports whether an index lies at least two rows past the last comment.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoComment

internal suspend fun restoreCommentPositionReached(
    index: Int,
    items: List<VideoComment>,
): Boolean {
    return index >= items.size + 2
}
