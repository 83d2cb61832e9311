/*
 * Sends a like or unlike request with a 15-second limit and writes the result into the view
 * model's UI state. Each write first checks the generation captured at launch, so an older page
 * never overwrites a newer one.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class ToggleLikeAction(
    private val model: DetailViewModel,
    private val detail: VideoDetail,
    private val generation: Long,
    private val target: Boolean
) {
    suspend fun run() {
        try {
            val refreshed = withTimeout(15_000L) { model.likeVideo(detail, target) }
            // Results of an older detail page are dropped
            if (generation == model.detailGeneration) {
                // The relation counts as loaded only if the returned liked flag matches the
                // target. On a mismatch the returned values are still shown, along with an error.
                model._uiState.value = model._uiState.value.copy(
                    isLiked = refreshed.liked,
                    isFavorite = refreshed.favorite,
                    coinCount = refreshed.coinCount,
                    relationLoaded = refreshed.liked == target,
                    error = if (refreshed.liked != target) "点赞结果尚未确认，请刷新核实" else null
                )
            }
        } catch (_: TimeoutCancellationException) {
            if (generation == model.detailGeneration) {
                model._uiState.value = model._uiState.value.copy(
                    relationLoaded = false,
                    error = "点赞等待超时，请刷新核实；不会自动重复提交"
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            if (generation == model.detailGeneration) {
                model._uiState.value = model._uiState.value.copy(
                    relationLoaded = false,
                    error = "点赞结果未确认，请刷新核实后重试"
                )
            }
        } finally {
            // This runs on every path, including rethrown cancellation, so the in-progress flag is
            // cleared for the current page.
            if (generation == model.detailGeneration) {
                model._uiState.value = model._uiState.value.copy(actionInProgress = false)
            }
        }
    }

}
