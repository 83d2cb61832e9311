/*
 * Applies a like or unlike, then returns the interaction state read back afterwards; likeVideo is
 * a shorthand for this on DetailViewModel.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.VideoInteractionState
import com.example.bilitv.core.model.VideoDetail

internal class ToggleLikeActual(private val viewModel: DetailViewModel, private val detail: VideoDetail, private val target: Boolean) {
    suspend operator fun invoke(): VideoInteractionState {
        // The write runs before the read so the returned state reflects the change; the write is
        // keyed by bvid, the read by aid.
        viewModel.accountRepository.setLiked(detail.bvid, target)
        return viewModel.accountRepository.getVideoInteractionState(detail.aid)
    }
}

internal suspend fun DetailViewModel.likeVideo(detail: VideoDetail, target: Boolean): VideoInteractionState =
    ToggleLikeActual(this, detail, target)()
