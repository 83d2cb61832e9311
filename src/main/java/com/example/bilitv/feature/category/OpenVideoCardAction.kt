/*
 * Click callback that navigates to a video card's detail route, or does nothing when
 * videoCardDetailRoute returns null.
 */
package com.example.bilitv.feature.category

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.videoCardDetailRoute

@Suppress("FunctionName")
internal class OpenVideoCardAction(
    private val card: VideoCard,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        videoCardDetailRoute(card)?.let(onNavigate)
    }
}
