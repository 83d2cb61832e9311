/*
 * Sends a coin for a video and confirms it by reading back the interaction state, then writes the
 * outcome into the view model's UI state. The add call and the read-back share one timeout. Each
 * UI write first checks that the caller's generation still matches detailGeneration, so a stale
 * result cannot overwrite a newer detail.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

// The coin is sent once; when the result cannot be confirmed the user is asked to refresh instead of retrying.
internal suspend fun DetailViewModel.confirmCoinTimed(
    generation: Long,
    expectedCount: Int,
    detail: VideoDetail,
    number: Int,
) {
    try {
        // The 15_000 ms limit covers both calls. If the add succeeds but the read-back is slow,
        // the timeout branch still runs, and the sent coin is reported as not confirmed.
        val state = withTimeout(15_000) {
            accountRepository.addCoin(detail.bvid, number)
            accountRepository.getVideoInteractionState(detail.aid)
        }
        if (generation == detailGeneration) {
            // The result is marked uncertain when the read-back count is below expectedCount, e.g.
            // 2 expected but 1 read back.
            _uiState.value = _uiState.value.copy(
                coinCount = state.coinCount,
                coinConfirmationVisible = false,
                coinResultUncertain = state.coinCount < expectedCount,
                error = if (state.coinCount < expectedCount) {
                    "\u6295\u5e01\u6570\u91cf\u5c1a\u672a\u6838\u5b9e\uff0c\u8bf7\u5237\u65b0\u786e\u8ba4\uff1b\u4e0d\u4f1a\u81ea\u52a8\u91cd\u590d\u6295\u5e01"
                } else {
                    null
                },
            )
        }
    } catch (_: TimeoutCancellationException) {
        if (generation == detailGeneration) {
            _uiState.value = _uiState.value.copy(
                coinConfirmationVisible = false,
                error = "\u6295\u5e01\u7b49\u5f85\u8d85\u65f6\uff0c\u8bf7\u5237\u65b0\u6838\u5b9e\uff1b\u4e0d\u4f1a\u81ea\u52a8\u91cd\u590d\u6295\u5e01",
            )
        }
    } catch (exception: CancellationException) {
        // TimeoutCancellationException is a CancellationException, so it has to be caught above
        // this branch. Any other cancellation is rethrown so the coroutine still stops.
        throw exception
    } catch (_: Exception) {
        if (generation == detailGeneration) {
            _uiState.value = _uiState.value.copy(
                coinConfirmationVisible = false,
                error = "\u6295\u5e01\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u6838\u5b9e\uff1b\u4e0d\u4f1a\u81ea\u52a8\u91cd\u590d\u6295\u5e01",
            )
        }
    } finally {
        // This runs on every exit path, including rethrown cancellation. It clears
        // actionInProgress only while the generation is current.
        if (generation == detailGeneration) {
            _uiState.value = _uiState.value.copy(actionInProgress = false)
        }
    }
}
