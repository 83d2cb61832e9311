/*
 * Loads the favorite folders for a video with a 15-second timeout, drops folders whose ids are not
 * positive or are repeated, and stores the list in the UI state. Timeouts and other failures clear
 * the loading flag and set an error. Results are thrown away if the detail generation changed in
 * the meantime.
 */
package com.example.bilitv.feature.detail

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** Detail loadFavoriteFolders task. */
internal class LoadFavoriteFoldersTask(
    private val viewModel: DetailViewModel,
    private val generation: Long,
    private val aid: Long,
) {
    suspend fun run() {

        try {
            // Filtering keeps the first folder for each positive id. For example, ids [3, 0, 3, 7]
            // become [3, 7].
            val folders = withTimeout(15_000) {
                FavoriteFoldersFetch(
                    viewModel = viewModel,
                    aid = aid,
                ).fetch()
            }
                .filter { it.id > 0L }
                .distinctBy { it.id }
            if (generation != viewModel.detailGeneration) return
            // An empty list is still stored, but it is reported as an error.
            viewModel._uiState.value = viewModel._uiState.value.copy(
                favoriteFolders = folders,
                favoriteFoldersLoading = false,
                error = if (folders.isEmpty()) "账号没有可用的收藏夹" else null,
            )
        } catch (error: CancellationException) {
            // withTimeout throws TimeoutCancellationException, which is a subtype, so only
            // timeouts are handled here and any other cancellation is rethrown.
            if (error !is TimeoutCancellationException) throw error
            if (generation == viewModel.detailGeneration) {
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    favoriteFoldersLoading = false,
                    error = "收藏夹读取超时，请重试",
                )
            }
        } catch (error: Exception) {
            if (generation == viewModel.detailGeneration) {
                viewModel._uiState.value = viewModel._uiState.value.copy(favoriteFoldersLoading = false, error = "收藏夹加载失败：${error.message ?: "请重试"}")
            }
        }
    }
}
