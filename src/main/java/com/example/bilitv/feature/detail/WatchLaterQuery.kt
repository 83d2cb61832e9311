/*
 * Asks the account repository whether the video, identified by its aid, is in watch later.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail

internal class WatchLaterQuery(
    private val viewModel: DetailViewModel,
    private val detail: VideoDetail,
) {
    suspend operator fun invoke() = viewModel.accountRepository.isInWatchLater(detail.aid)
}
