/*
 * Reads the video's interaction state by aid from the account repository, with no timeout or error
 * handling here.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.VideoInteractionState
import com.example.bilitv.core.model.VideoDetail

internal suspend fun DetailViewModel.fetchFavoriteResult(detail: VideoDetail): VideoInteractionState {
    return accountRepository.getVideoInteractionState(detail.aid)
}
