/*
 * Loads the favorite folders for one video within 15 seconds and writes the outcome into _uiState.
 * Each branch writes only while generation, aid and account key still match sourceGeneration,
 * currentAid and observedInteractionAccountKey, so a late reply for an earlier video or account is
 * discarded.
 */
package com.example.bilitv.feature.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun PlayerViewModel.loadFavoriteFoldersTask(
    generation: Long,
    aid: Long,
    accountKey: String?,
) {
    try {
        val folders = withTimeout(15_000) {
            fetchFavoriteFolders(aid)
        }
        // Folders with a non-positive id are dropped and repeated ids keep their first entry, so
        // ids 3, 0, 3, 7 leave 3 and 7; an empty result is shown as an error message.
        val validFolders = folders
            .filter { folder -> folder.id > 0L }
            .distinctBy { folder -> folder.id }
        if (generation == sourceGeneration && currentAid == aid && accountKey == observedInteractionAccountKey) {
            _uiState.value = _uiState.value.copy(
                favoriteFolders = validFolders,
                favoriteFoldersLoading = false,
                favoriteFolderError = if (validFolders.isEmpty()) "账号没有可用的收藏夹" else null,
            )
        }
    } catch (error: CancellationException) {
        // A timeout is reported as a retry message, but any other cancellation is rethrown so the
        // coroutine still stops.
        if (error !is TimeoutCancellationException) {
            throw error
        }
        if (generation == sourceGeneration && currentAid == aid && accountKey == observedInteractionAccountKey) {
            _uiState.value = _uiState.value.copy(
                favoriteFoldersLoading = false,
                favoriteFolderError = "收藏夹读取超时，请重试",
            )
        }
    } catch (error: Exception) {
        if (generation == sourceGeneration && currentAid == aid && accountKey == observedInteractionAccountKey) {
            _uiState.value = _uiState.value.copy(
                favoriteFoldersLoading = false,
                favoriteFolderError = "收藏夹加载失败：${error.message ?: "请重试"}",
            )
        }
    }
}
