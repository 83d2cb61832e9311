/*
 * Renders one collection entry as a video grid card with a fixed width. It reads the video's
 * display fields and wires a click action that navigates. It also wires an optional second action
 * for when a detail route exists.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.example.bilitv.core.model.VideoCollectionItem
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.videoCardDetailRoute
import com.example.bilitv.core.ui.VideoGridCard

@Composable
internal fun DetailRowItemContent(
    items: List<VideoCollectionItem>,
    index: Int,
    cardWidth: Dp,
    navigateWithFocus: (String) -> Unit
) {
    // The index must be valid for items, or the list lookup throws.
    val video = items[index].video
    val title = video.title
    val ownerName = video.ownerName
    val coverUrl = video.coverUrl
    val viewCount = video.viewCount
    val publishedAtLabel = video.publishedAtEpochSeconds
    val duration = video.duration
    // The width comes from the row, so all of its cards share one width.
    val modifier = Modifier.width(cardWidth)
    // Secondary action only exists when the card has a detail route
    val onTertiaryClick = videoCardDetailRoute(video)?.forceVideoDetailRoute()?.let { route ->
        remember(navigateWithFocus, route) { NavigateRouteAction(navigateWithFocus, route) }
    }
    // Remembered on the video and callback, so recomposition reuses the same click object while
    // neither changes.
    val onClick = remember(video, navigateWithFocus) { VideoCardNavigateAction(video, navigateWithFocus) }
    VideoGridCard(
        title,
        ownerName,
        coverUrl,
        viewCount,
        onClick,
        modifier,
        publishedAtLabel,
        duration,
        onTertiaryClick
    )
}
