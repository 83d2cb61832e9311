/*
 * Runs a favorite add or remove through DetailViewModel under a 15-second timeout, then writes the
 * returned folders and favorite flag into its UI state. Every write is guarded by a check that the
 * generation and the shown video's aid still match, so results for a stale request are dropped. On
 * a timeout or any other exception, folder membership is reset to unknown and an error message is
 * set.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.model.VideoDetail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

// Applies a favorite-folder change and reconciles the UI state only while the same video is still shown.
internal class UpdateFavoriteFolderAction(
    private val generation: Long,
    private val viewModel: DetailViewModel,
    private val detail: VideoDetail,
    private val removalMode: Boolean,
    private val folder: FavoriteFolder
) {
    suspend fun run() {
        // Current only if detailGeneration is unchanged and the shown video has the same aid as
        // this action's detail.
        fun isCurrent(): Boolean = generation == viewModel.detailGeneration &&
            viewModel._uiState.value.videoDetail?.aid == detail.aid
        try {
            try {
                // After 15000 ms this throws TimeoutCancellationException, which the first catch
                // below handles.
                val (folders, stillFavorited) = withTimeout(15_000) {
                    viewModel.performFavoriteUpdate(removalMode, detail, folder)
                }
                if (!isCurrent()) return
                // The error text is set only when a removal leaves the video favorited in another
                // folder.
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    favoriteFolders = folders,
                    isFavorite = stillFavorited,
                    error = if (removalMode && stillFavorited) {
                        "已从“${folder.title}”移除；视频仍在其他收藏夹中"
                    } else {
                        null
                    },
                )
            } catch (timeout: TimeoutCancellationException) {
                if (!isCurrent()) return
                // Membership is unknown after a timeout, so it is cleared on every folder.
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    favoriteFolders = viewModel._uiState.value.favoriteFolders.map { it.copy(containsVideo = null) },
                    error = "收藏操作等待超时，请重新读取核实；不会自动重复提交"
                )
            } catch (cancelled: CancellationException) {
                // Other cancellations propagate; a timeout is a subclass of CancellationException
                // and is caught before this branch.
                throw cancelled
            } catch (err: Exception) {
                if (!isCurrent()) return
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    favoriteFolders = viewModel._uiState.value.favoriteFolders.map { it.copy(containsVideo = null) },
                    error = "收藏操作结果未核实，请重新读取后再操作；不会自动重复提交"
                )
            }
        } finally {
            // Runs on every exit, including early returns and rethrown cancellation, but clears
            // the flag only when still current.
            if (isCurrent()) {
                viewModel._uiState.value = viewModel._uiState.value.copy(actionInProgress = false)
            }
        }
    }
}
