/*
 * Click handler that navigates to the video's detail route, or does nothing when
 * videoCardDetailRoute returns null for the card.
 */
package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.videoCardDetailRoute

private class VideoCardDetailClick(
    private val video: VideoCard,
    private val onNavigate: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        videoCardDetailRoute(video)?.let(onNavigate)
    }
}
