/*
 * Fetches the favorite folders that relate to one video by passing its aid to the view model's
 * account repository.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.FavoriteFolder

/** Detail favorite folders fetch. */
internal class FavoriteFoldersFetch(
    private val viewModel: DetailViewModel,
    private val aid: Long,
) {
    suspend fun fetch(): List<FavoriteFolder> {
        return viewModel.accountRepository.getFavoriteFoldersForVideo(aid)
    }
}
