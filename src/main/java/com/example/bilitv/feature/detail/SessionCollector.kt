/*
 * Reacts to session emissions for the detail screen. When the account key changes, it cancels the
 * running action and clears all account-tied UI state. If a user is logged in and a video was
 * loaded, it then reloads that video's detail by aid.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.UserSession
import kotlinx.coroutines.flow.FlowCollector

internal class SessionCollector(
    private val viewModel: DetailViewModel,
) : FlowCollector<UserSession> {
    override suspend fun emit(value: UserSession) {
        val accountKey = accountKeyFor(value.isLoggedIn, value.userId)
        // A repeated emission for the same account returns here, so the reset only happens on an
        // actual account change.
        if (accountKey == viewModel.observedAccountKey) return
        viewModel.observedAccountKey = accountKey

        val current = viewModel._uiState.value
        val detail = current.videoDetail
        viewModel.actionJob?.cancel()
        viewModel.actionJob = null
        // Drop everything tied to the previous account; the loaded video itself is kept.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            actionInProgress = false,
            relatedVideos = emptyList(),
            isLiked = false,
            isFavorite = false,
            isInWatchLater = false,
            relationLoaded = false,
            watchLaterLoaded = false,
            coinCount = 0,
            coinConfirmationVisible = false,
            coinResultUncertain = false,
            error = null,
        )
        // The detail captured before the reset provides the aid. Logged-out sessions keep the
        // video without reloading it.
        if (value.isLoggedIn && detail != null) {
            viewModel.loadDetail(
                { videoDetail -> videoDetail.aid == detail.aid },
                { viewModel.videoRepository.getDetailByAid(detail.aid) },
            )
        }
    }
}
