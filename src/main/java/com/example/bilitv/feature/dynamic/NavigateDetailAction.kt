/*
 * Builds a callback that navigates to the card's detail route and does nothing when
 * videoCardDetailRoute returns null.
 */
package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.videoCardDetailRoute

private fun navigateDetailAction(
    onNavigate: (String) -> Unit,
    item: VideoCard
): () -> Unit = {
    videoCardDetailRoute(item)?.let(onNavigate)
}
