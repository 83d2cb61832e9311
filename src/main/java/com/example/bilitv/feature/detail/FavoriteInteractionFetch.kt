/*
 * Reads the interaction state for one video by passing the detail's aid to the view model's
 * account repository, with no error handling of its own.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.VideoInteractionState
import com.example.bilitv.core.model.VideoDetail

/** Detail favorite interaction fetch. */
internal class FavoriteInteractionFetch(
    private val viewModel: DetailViewModel,
    private val detail: VideoDetail,
) {
    suspend fun fetch(): VideoInteractionState {
        return viewModel.accountRepository.getVideoInteractionState(detail.aid)
    }
}
