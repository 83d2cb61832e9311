/*
 * Saves state, then opens one specific comment, in that fixed order, on every call.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoComment

internal class OpenCommentAction(
    private val save: () -> Unit,
    private val open: (VideoComment) -> Unit,
    private val comment: VideoComment
) : () -> Unit {
    override fun invoke() {
        save()
        open(comment)
    }
}
