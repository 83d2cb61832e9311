/*
 * Renders one favorite-folder chip for a lazy-list index, labelled with the folder's title and
 * media count, and selected when its id equals the UI state's selected folder id.
 */
package com.example.bilitv.feature.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.bilitv.core.content.FavoriteFolder

internal class MineFavoriteContent(
    private val items: List<*>,
    private val viewModel: MineViewModel,
    private val uiState: State<MineUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This is an unchecked cast, so an item that is not a FavoriteFolder throws
        // ClassCastException.
        val folder = items[index] as FavoriteFolder
        TabChip(
            label = "${folder.title} (${folder.mediaCount})",
            selected = uiState.value.selectedFavoriteFolderId == folder.id,
            onClick = remember(viewModel, folder) {
                // Remembered per viewModel and folder, so recomposition reuses the same click
                // object.
                FavoriteFolderAction(viewModel, folder)
            }
        )
    }
}
