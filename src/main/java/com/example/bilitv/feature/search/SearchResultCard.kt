/*
 * Renders one search result as a focusable TV card, picking a layout from the result's subtype:
 * videos use the shared video grid card, while creators and live rooms use the two private cards
 * below. SearchResultCard builds one click handler from searchResultRoute and passes it down, so
 * each card navigates through onNavigate the same way. The private cards key an interaction source
 * on the result's stableId and give it to tvFocusable with that handler. Optional text rows appear
 * only when their fields hold usable values.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.model.CreatorKind
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.ui.BiliAsyncImage
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.VideoGridCard
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.tvFocusable

@Composable
fun SearchResultCard(result: SearchResult, modifier: Modifier, onNavigate: (String) -> Unit) {
    // Remembered against both onNavigate and result, so the lambda is rebuilt only when one of
    // them changes. If searchResultRoute returns null the click does nothing; otherwise the route
    // string goes to onNavigate.
    val onClick: () -> Unit = remember(onNavigate, result) {
        { searchResultRoute(result)?.let(onNavigate) ?: Unit }
    }
    // Only videos get a long-click action. It is null when there is no route, and otherwise
    // navigates to the route after passing it through forceVideoDetailRoute.
    when (result) {
        is SearchResult.Video -> VideoGridCard(
            title = result.item.title,
            ownerName = result.item.ownerName,
            coverUrl = result.item.coverUrl,
            viewCount = result.item.viewCount,
            publishedAtEpochSeconds = result.item.publishedAtEpochSeconds,
            duration = result.item.durationSeconds,
            onClick = onClick,
            onLongClick = searchResultRoute(result)
                ?.let { route -> remember(onNavigate, route) { { onNavigate(route.forceVideoDetailRoute()) } } },
            modifier = modifier,
        )
        is SearchResult.Creator -> CreatorSearchCard(result, modifier, onClick)
        is SearchResult.LiveRoom -> LiveSearchCard(result, modifier, onClick)
    }
}

@Composable
private fun CreatorSearchCard(creator: SearchResult.Creator, modifier: Modifier, onClick: () -> Unit) {
    // Keyed on stableId so a card that now shows a different creator gets a fresh interaction
    // source instead of keeping the previous item's interactions.
    val interactionSource = remember(creator.stableId) { MutableInteractionSource() }
    // Clip and background come before tvFocusable and padding after it, so the focusable area
    // spans the whole rounded card, padding included.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(BiliColors.card)
            .tvFocusable(interactionSource, onClick, 10.dp)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BiliAsyncImage(
            url = creator.faceUrl,
            contentDescription = null,
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(BiliColors.cardRaised),
            contentScale = ContentScale.Crop,
            targetWidth = 64.dp,
        )
        Text(text = creator.name, color = BiliColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (creator.kind == CreatorKind.LIVE) {
            // liveStatus 1 with a positive liveRoomId gives the live label. Status 0 gives the
            // not-live label. Anything else falls to the host label, including status 1 with room
            // id 0.
            val status = when {
                creator.liveStatus == 1 && creator.liveRoomId > 0L -> "直播中 · 进入直播间"
                creator.liveStatus == 0 -> "未开播 · 查看投稿"
                else -> "主播 · 查看投稿"
            }
            // The colour checks liveStatus alone, so status 1 with room id 0 shows the host label
            // in pink.
            Text(text = status, color = if (creator.liveStatus == 1) BiliColors.accentPink else BiliColors.textTertiary, fontSize = 12.sp)
        }
        if (creator.description.isNotBlank()) {
            Text(text = creator.description, color = BiliColors.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Null or negative counts are dropped before joining. For example, followers 1200 and
        // videos null give only the follower part, and both null give an empty string.
        val metadata = listOfNotNull(
            creator.followerCount?.takeIf { it >= 0L }?.let { "$it 粉丝" },
            creator.videoCount?.takeIf { it >= 0L }?.let { "$it 投稿" },
        ).joinToString(" · ")
        // An empty metadata string skips the row, so the card adds no blank spacing.
        if (metadata.isNotBlank()) {
            Text(text = metadata, color = BiliColors.textTertiary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun LiveSearchCard(result: SearchResult.LiveRoom, modifier: Modifier, onClick: () -> Unit) {
    val interactionSource = remember(result.stableId) { MutableInteractionSource() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(BiliColors.card)
            .tvFocusable(interactionSource, onClick, 10.dp)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // BoxWithConstraints exposes maxWidth, which becomes the image's targetWidth. The label is
        // declared after the image, so it draws on top at the top-left corner.
        BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp))) {
            BiliAsyncImage(result.coverUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, targetWidth = maxWidth)
            Text("直播间", color = BiliColors.textPrimary, fontSize = 11.sp, modifier = Modifier.align(Alignment.TopStart).background(BiliColors.accentPink).padding(5.dp))
        }
        Text(result.title, color = BiliColors.textPrimary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(result.ownerName, color = BiliColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // This row is always composed. With a blank areaName and a null or zero onlineCount its
        // text is empty, but the row still takes space.
        Text(
            text = listOfNotNull(result.areaName.takeIf(String::isNotBlank), result.onlineCount?.takeIf { it > 0L }?.let { "人气 $it" }).joinToString(" · "),
            color = BiliColors.textTertiary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
