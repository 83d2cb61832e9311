/*
 * Navigates to a video card's detail route when clicked; if videoCardDetailRoute returns null, the
 * click does nothing.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.videoCardDetailRoute

internal class VideoCardNavigateAction(
    private val video: VideoCard,
    private val navigateWithFocus: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        videoCardDetailRoute(video)?.let(navigateWithFocus)
    }
}
