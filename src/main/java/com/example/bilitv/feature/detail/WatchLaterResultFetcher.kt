/*
 * Asks the account repository whether the video's aid is in watch later.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail

internal suspend fun DetailViewModel.fetchWatchLaterResult(detail: VideoDetail): Boolean {
    return accountRepository.isInWatchLater(detail.aid)
}
