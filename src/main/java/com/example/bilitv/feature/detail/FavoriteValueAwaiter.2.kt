package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.VideoInteractionState
import kotlinx.coroutines.Deferred

internal class FavoriteValueAwaiter(private val favorite: Deferred<VideoInteractionState>) {
    /**
     * Rethrows the favorite query's failure here, so the caller can capture it.
     */
    suspend operator fun invoke() = favorite.await()
}
