/*
 * Click callback that dispatches a favorite-folder change to the view model, carrying the captured
 * folder's id.
 */
package com.example.bilitv.feature.mine

import com.example.bilitv.core.content.FavoriteFolder

internal class FavoriteFolderAction(
    private val viewModel: MineViewModel,
    private val folder: FavoriteFolder,
) : () -> Unit {
    override fun invoke() = viewModel.dispatch(MineAction.FavoriteFolderChanged(folder.id))
}
