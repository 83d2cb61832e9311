/*
 * Builds a click handler that opens the player route for one video page, using its bvid and cid.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.model.VideoPage

internal fun playNavigation(
    detail: VideoDetail,
    page: VideoPage,
    navigateWithFocus: (String) -> Unit
): () -> Unit = {
    navigateWithFocus("player/${detail.bvid}/${page.cid}")
}
