/*
 * Adds or removes a video from a favorite folder, then reloads the folders to confirm the change
 * and work out whether the video is still favorited.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.content.FavoriteFolder

internal suspend fun PlayerViewModel.updateFavoriteFolderState(
    removing: Boolean,
    aid: Long,
    folder: FavoriteFolder
): Pair<List<FavoriteFolder>, Boolean> {
    if (removing) accountRepository.removeFromFavorite(aid, folder.id)
    else accountRepository.addToFavorite(aid, folder.id)
    val folders = accountRepository.getFavoriteFoldersForVideo(aid)
    val updated = folders.firstOrNull { it.id == folder.id }
    // Throws IllegalStateException if the folder is missing, if its containsVideo is null, or if
    // the value does not match the operation.
    check(updated?.containsVideo == !removing) { "收藏夹操作结果尚未核实" }
    // When some folders do not report membership, ask the server for the overall favorite state.
    val favorite = if (folders.all { it.containsVideo != null }) {
        // With every folder reporting membership, one true value among them means the video is
        // favorited.
        folders.any { it.containsVideo == true }
    } else {
        accountRepository.getVideoInteractionState(aid).favorite
    }
    return folders to favorite
}
