/*
 * Starts the favorite and watch-later status fetches at the same time in the given scope, waits
 * for both, and merges whatever succeeded into the view model's UI state. The caller runs it
 * inside a supervisorScope, so a failure in one fetch does not cancel the other. Each outcome is
 * wrapped as a Result.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Detail loader supervised block. */
internal class LoadDetailSupervisedBlock(
    private val viewModel: DetailViewModel,
    private val generation: Long,
    private val detail: VideoDetail,
) {
    suspend fun run(scope: CoroutineScope) {

            val favoriteDeferred = scope.async { viewModel.fetchFavoriteResult(detail) }
            val laterDeferred = scope.async { viewModel.fetchWatchLaterResult(detail) }
            val favoriteResult = captureResult { awaitFavoriteValue(favoriteDeferred) }
            val laterResult = captureResult { awaitWatchLaterValue(laterDeferred) }
            // A newer load raises the generation while this one is waiting, so stale results are
            // dropped here instead of overwriting the current video.
            if (generation != viewModel.detailGeneration) return
            // A failed part keeps its previous value, and watch-later falls back to false. The
            // loaded flags record which part succeeded, and the error is set only when either
            // fetch failed.
            viewModel._uiState.value = viewModel._uiState.value.copy(isFavorite = favoriteResult.getOrNull()?.favorite ?: viewModel._uiState.value.isFavorite, relationLoaded = favoriteResult.isSuccess, isInWatchLater = laterResult.getOrDefault(false), watchLaterLoaded = laterResult.isSuccess, interactionStatusLoaded = favoriteResult.isSuccess && laterResult.isSuccess, isLiked = favoriteResult.getOrNull()?.liked ?: viewModel._uiState.value.isLiked, coinCount = favoriteResult.getOrNull()?.coinCount ?: viewModel._uiState.value.coinCount, error = if (favoriteResult.isFailure || laterResult.isFailure) "部分状态读取失败，请刷新重试；已读取的功能仍可操作" else null)
    }
}
