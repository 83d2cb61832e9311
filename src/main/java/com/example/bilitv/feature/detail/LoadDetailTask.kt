/*
 * Loads a video's detail, publishes it, and starts the related-video load. For logged-in sessions
 * only, it then loads the favorite and watch-later status before clearing the loading flag. Each
 * UI write is checked against the generation number, so a newer load replaces this one.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail
import kotlinx.coroutines.supervisorScope
import java.util.concurrent.CancellationException

/** Detail loader tail. */
internal class LoadDetailTask(
    private val viewModel: DetailViewModel,
    private val generation: Long,
    private val fetch: suspend () -> VideoDetail,
) {
    suspend fun run() {

        try {
            val detail = fetch()
            if (generation != viewModel.detailGeneration) return
            viewModel._uiState.value = viewModel._uiState.value.copy(videoDetail = detail)
            viewModel.loadRelatedVideos(detail, generation)

            // Logged-out sessions skip the account status and finish here.
            if (!viewModel.sessionRepository.session.value.isLoggedIn) {
                viewModel._uiState.value = viewModel._uiState.value.copy(loading = false)
                return
            }

            // A supervisor scope keeps one failed status fetch from cancelling its sibling or this
            // task.
            supervisorScope {
                LoadDetailSupervisedBlock(
                    viewModel = viewModel,
                    generation = generation,
                    detail = detail,
                ).run(this)
            }

            if (generation == viewModel.detailGeneration) {
                viewModel._uiState.value = viewModel._uiState.value.copy(loading = false)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so the coroutine stops instead of showing a load error.
            throw error
        } catch (error: Exception) {
            if (generation == viewModel.detailGeneration) {
                viewModel._uiState.value = viewModel._uiState.value.copy(loading = false, error = "加载视频信息失败: ${error.message ?: "网络错误"}")
            }
        }
    }
}
