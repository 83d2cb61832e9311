/*
 * Adds a video to one favorite folder or removes it, then reloads the video's folders to confirm
 * the change and work out whether the video is still favorited anywhere. The extension function
 * builds and runs the update against the view model's account repository.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.model.VideoDetail

internal class FavoriteFolderUpdate(
    private val model: DetailViewModel,
    private val detail: VideoDetail,
    private val folder: FavoriteFolder,
    private val removalMode: Boolean
) {
    suspend fun run(): Pair<List<FavoriteFolder>, Boolean> {
        val account = model.accountRepository
        if (removalMode) {
            account.removeFromFavorite(detail.aid, folder.id)
        } else {
            account.addToFavorite(detail.aid, folder.id)
        }
        val countedFolders = account.getFavoriteFoldersForVideo(detail.aid)
        val updatedFolder = countedFolders.firstOrNull { it.id == folder.id }
        val expectedContained = !removalMode
        // Throws if the folder is missing from the reloaded list, has no flag, or its flag
        // disagrees with the request. For example, after a removal the flag must read false.
        check(updatedFolder?.containsVideo == expectedContained) { "收藏夹操作结果尚未核实" }
        // Folder flags decide the favorite state only when every folder reports one
        val favoriteState = when {
            countedFolders.all { it.containsVideo != null } -> countedFolders.any { it.containsVideo == true }
            else -> account.getVideoInteractionState(detail.aid).favorite
        }
        return countedFolders to favoriteState
    }

}

internal suspend fun DetailViewModel.performFavoriteUpdate(
    removalMode: Boolean,
    detail: VideoDetail,
    folder: FavoriteFolder,
): Pair<List<FavoriteFolder>, Boolean> = FavoriteFolderUpdate(this, detail, folder, removalMode).run()
