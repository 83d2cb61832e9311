/*
 * Gathers every intent the video detail screen accepts into one sealed type, so a handler can
 * match them exhaustively: entry by bvid string or numeric aid, reloads, playback, like,
 * watch-later, favorite-folder and coin steps carrying their values.
 */
package com.example.bilitv.feature.detail

sealed interface DetailAction {
    data class Enter(val bvid: String) : DetailAction
    data class EnterByAid(val aid: Long) : DetailAction
    data object Refresh : DetailAction
    data object RetryRelatedVideos : DetailAction
    data object Play : DetailAction
    data object ToggleLike : DetailAction
    data object ToggleWatchLater : DetailAction
    data object ToggleFavorite : DetailAction
    data class FavoriteFolderSelected(val folderId: Long) : DetailAction
    data object DismissFavoriteFolderPicker : DetailAction
    data object RequestCoin : DetailAction
    data object CancelCoin : DetailAction
    data class ConfirmCoin(val number: Int) : DetailAction
}
