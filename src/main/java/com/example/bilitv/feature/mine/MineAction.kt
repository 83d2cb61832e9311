/*
 * Six screen events, from entering and refreshing to paging, switching tab or favorite folder, and
 * logging in.
 */
package com.example.bilitv.feature.mine

sealed interface MineAction {
    data object Enter : MineAction
    data object Refresh : MineAction
    data object LoadMore : MineAction
    data class TabChanged(val tab: MineTab) : MineAction
    data class FavoriteFolderChanged(val folderId: Long) : MineAction
    data object Login : MineAction
}
