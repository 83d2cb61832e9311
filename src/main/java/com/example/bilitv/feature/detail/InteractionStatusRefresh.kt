/*
 * Refreshes a video's favorite, like, coin and watch-later status by running two lookups at once,
 * then merges what succeeded into the view model's UI state.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class InteractionStatusRefresh(private val generation: Long, private val viewModel: DetailViewModel, private val accountKey: String, private val detail: VideoDetail) {
    suspend fun CoroutineScope.refresh() {
        // Both lookups start before either is awaited, so they run concurrently; inside the
        // supervisor scope a failure in one does not cancel the other.
        val favorite = async {
            FavoriteInteractionFetch(viewModel, detail).fetch()
        }
        val watchLater = async {
            WatchLaterQuery(viewModel, detail).invoke()
        }
        // Each await is wrapped so a failed lookup becomes a failed result instead of throwing,
        // letting the other result still be used.
        val favoriteResult = captureResult {
            FavoriteValueAwaiter(favorite).invoke()
        }
        val watchLaterResult = captureResult {
            WatchLaterAwaiter(watchLater).invoke()
        }
        // Ignore results for a stale detail load, a different account, or while the user is mid-action.
        if (generation != viewModel.detailGeneration || accountKey != viewModel.observedAccountKey || viewModel._uiState.value.actionInProgress || viewModel._uiState.value.favoriteFolderPickerVisible) return
        // A failed favorite lookup keeps the current favorite, like and coin values, but a failed
        // watch-later lookup resets isInWatchLater to false. For example, favorite ok and
        // watch-later failed gives relationLoaded true, watchLaterLoaded false,
        // interactionStatusLoaded false and the error message set.
        viewModel._uiState.value = viewModel._uiState.value.copy(isFavorite = favoriteResult.getOrNull()?.favorite ?: viewModel._uiState.value.isFavorite, isLiked = favoriteResult.getOrNull()?.liked ?: viewModel._uiState.value.isLiked, coinCount = favoriteResult.getOrNull()?.coinCount ?: viewModel._uiState.value.coinCount, isInWatchLater = watchLaterResult.getOrNull() ?: false, error = if (favoriteResult.isFailure || watchLaterResult.isFailure) "部分状态读取失败，请刷新重试；已读取的功能仍可操作" else null, interactionStatusLoaded = favoriteResult.isSuccess && watchLaterResult.isSuccess, relationLoaded = favoriteResult.isSuccess, watchLaterLoaded = watchLaterResult.isSuccess)
    }
}
