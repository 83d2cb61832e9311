/*
 * Both helpers only await an interaction-state or watch-later Deferred that was started elsewhere,
 * so its result reaches the caller and any failure it completed with is rethrown.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.VideoInteractionState
import kotlinx.coroutines.Deferred

internal suspend fun awaitFavoriteValue(favoriteResult: Deferred<VideoInteractionState>): VideoInteractionState {
    return favoriteResult.await()
}

internal class FavoriteValueAwaiter(private val favorite: Deferred<VideoInteractionState>) {
    suspend operator fun invoke() = favorite.await()
}
