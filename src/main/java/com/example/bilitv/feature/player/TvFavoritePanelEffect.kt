/*
 * Favorite panel effects: commit to a folder, retry loading, or close.
 */
package com.example.bilitv.feature.player

internal sealed interface TvFavoritePanelEffect {
    data class Commit(val folderId: Long) : TvFavoritePanelEffect
    data object Retry : TvFavoritePanelEffect
    data object Close : TvFavoritePanelEffect
}
