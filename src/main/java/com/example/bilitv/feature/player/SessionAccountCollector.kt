/*
 * Resets the player's like, coin and favourite state whenever the signed-in account changes. It
 * cancels pending interaction and favourite jobs, clears favourites still in flight, and wipes the
 * previous account's UI flags. When a regular video is loaded, it then reloads the interaction
 * status for the new session.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.UserSession
import kotlinx.coroutines.flow.FlowCollector
import kotlin.collections.emptyList

internal class SessionAccountCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<UserSession> {
    override suspend fun emit(session: UserSession) {
        val key = interactionAccountKey(session.isLoggedIn, session.userId)
        // Repeated emissions for the same account produce the same key and change nothing, so
        // state loaded for that account is kept.
        if (key == viewModel.observedInteractionAccountKey) return
        viewModel.observedInteractionAccountKey = key
        viewModel.interactionJob?.cancel()
        viewModel.interactionJob = null
        viewModel.favoriteJob?.cancel()
        viewModel.favoriteJob = null
        viewModel.favoriteOperationsInFlight.clear()
        // Drop the interaction state that belonged to the previous account.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isLiked = false,
            isFavorite = false,
            coinCount = 0,
            coinActionInProgress = false,
            favoriteActionInProgress = false,
            coinConfirmationVisible = false,
            favoriteFolderPickerVisible = false,
            favoriteFolders = emptyList(),
            favoriteFoldersLoading = false,
            favoriteFolderError = null,
            interactionStatusLoaded = false,
        )
        // Reloading needs a logged-in session, a zero season id, a positive aid and a non-blank
        // bvid; otherwise interactionStatusLoaded stays false.
        if (
            session.isLoggedIn &&
            viewModel.currentSeasonId == 0L &&
            viewModel.currentAid > 0 &&
            viewModel.currentBvid.isNotBlank()
        ) {
            viewModel.loadInteractionStatus(
                bvid = viewModel.currentBvid,
                aid = viewModel.currentAid,
                generation = viewModel.sourceGeneration,
            )
        }
    }
}
