/*
 * Click handler for a category grid card that reports the click to the view model by bvid, then
 * navigates when a detail route exists.
 */
package com.example.bilitv.feature.home

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.videoCardDetailRoute

internal class CategoryCardClick(
    private val viewModel: HomeViewModel,
    private val card: VideoCard,
    private val onNavigate: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.dispatch(HomeAction.CardClicked(card.bvid))
        // A null route skips navigation, but the click has already been dispatched.
        videoCardDetailRoute(card)?.let(onNavigate)
    }
}
