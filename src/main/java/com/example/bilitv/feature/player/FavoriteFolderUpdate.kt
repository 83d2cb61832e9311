/*
 * Runs a favorite-folder add or removal under a 15-second timeout. It writes the outcome into the
 * view model's UI state only while the source generation, video id and interaction account still
 * match the values passed in. On success it replaces the folder list and the favorite flag. On a
 * timeout or other failure it marks every folder's membership as unknown and shows an error,
 * without resubmitting. The finally block releases the operation key and, when still current,
 * clears the in-progress flag and restores the modal origin.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.content.FavoriteFolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Runs one favorite-folder change and applies its outcome only while the same
 * source, video and account are still shown.
 */
internal suspend fun PlayerViewModel.updateFavoriteFolderOperation(
    generation: Long,
    aid: Long,
    accountKey: String?,
    removalMode: Boolean,
    folder: FavoriteFolder,
    operationKey: String
) {
    try {
        // withTimeout throws TimeoutCancellationException, a subtype of CancellationException, so
        // its catch must precede the general cancellation catch below.
        val mutation = withTimeout(15_000) {
            updateFavoriteFolderRequest(removalMode, aid, folder)
        }
        if (generation != sourceGeneration || currentAid != aid || accountKey != observedInteractionAccountKey) return
        // The picker stays open with a notice only when a removal leaves the video favorited
        // elsewhere (second == true).
        _uiState.value = _uiState.value.copy(
            favoriteFolders = mutation.first,
            isFavorite = mutation.second,
            favoriteFolderPickerVisible = removalMode && mutation.second,
            error = if (removalMode && mutation.second) "已从“${folder.title}”移除；视频仍在其他收藏夹中" else null
        )
        if (!removalMode || !mutation.second) startControlsAutoHide()
    } catch (error: TimeoutCancellationException) {
        if (generation != sourceGeneration || currentAid != aid || accountKey != observedInteractionAccountKey) {
            return
        }
        _uiState.value = _uiState.value.copy(
            favoriteFolders = _uiState.value.favoriteFolders.map { current ->
                current.copy(containsVideo = null)
            },
            favoriteFolderError = "收藏操作等待超时，请重新读取核实；不会自动重复提交"
        )
    } catch (error: CancellationException) {
        // Rethrown so that outer coroutine cancellation propagates instead of being reported as an
        // unverified change.
        throw error
    } catch (error: Exception) {
        if (generation != sourceGeneration || currentAid != aid || accountKey != observedInteractionAccountKey) {
            return
        }
        _uiState.value = _uiState.value.copy(
            favoriteFolders = _uiState.value.favoriteFolders.map { current ->
                current.copy(containsVideo = null)
            },
            favoriteFolderError = "收藏操作结果未核实，请重新读取后再操作；不会自动重复提交"
        )
    } finally {
        // Released even for stale results, so a later attempt with the same key is not blocked.
        favoriteOperationsInFlight.remove(operationKey)
        if (generation == sourceGeneration && currentAid == aid && accountKey == observedInteractionAccountKey) {
            _uiState.value = _uiState.value.copy(favoriteActionInProgress = false)
            restoreModalOrigin()
        }
    }
}

/** Returns the refreshed folders and whether the video is still favorited. */
private suspend fun PlayerViewModel.updateFavoriteFolderRequest(
    removalMode: Boolean,
    aid: Long,
    folder: FavoriteFolder
): Pair<List<FavoriteFolder>, Boolean> {
    return updateFavoriteFolderState(
        removing = removalMode,
        aid = aid,
        folder = folder
    )
}
