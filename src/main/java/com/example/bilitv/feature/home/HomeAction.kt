/*
 * User intents sent to the home screen: entry, refresh and retry, two separate paging requests
 * (LoadMore and FeedLoadMore), switching category by id, opening a card by bvid, and dropping a
 * continue-watching checkpoint.
 */
package com.example.bilitv.feature.home

import com.example.bilitv.core.model.PlaybackCheckpoint

sealed interface HomeAction {
    data object Enter : HomeAction

    data object Refresh : HomeAction

    data object Retry : HomeAction

    data object LoadMore : HomeAction

    data object FeedLoadMore : HomeAction

    data class CategorySelected(val categoryId: String) : HomeAction

    data class CardClicked(val bvid: String) : HomeAction

    data class ForgetContinueWatching(val checkpoint: PlaybackCheckpoint) : HomeAction
}
