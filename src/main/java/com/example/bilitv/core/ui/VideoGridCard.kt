/*
 * Draws video cards that show their own focus, for grids a D-pad moves through. The base
 * VideoGridCard takes plain values and paints its focus look from one interaction source that its
 * click and focus modifiers share. VideoCardItem fills that card from a VideoCard, and the
 * focus-aware overload wraps VideoCardItem with a focus requester, right-move target and
 * restore-on-entry logic. formatDuration makes the corner duration label.
 */
package com.example.bilitv.core.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.model.VideoCard

/**
 * Grid card: 16:9 cover with the duration in its corner, then title, owner and a line with view
 * count and publish date. LocalVideoCardSize scales text and padding, and
 * LocalVideoCardMetadataVisibility hides view count, duration or date. onClick opens the card as
 * the open mode says; onLongClick, when given, is the second action (e.g. force the detail page).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VideoGridCard(
    title: String,
    ownerName: String,
    coverUrl: String,
    viewCount: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    publishedAtEpochSeconds: Long = 0L,
    duration: Long = 0L,
    onLongClick: (() -> Unit)? = null,
) {
    // Size and visibility come from composition locals, so a screen sets them once for every card
    // below it.
    val size = LocalVideoCardSize.current
    val visibility = LocalVideoCardMetadataVisibility.current
    // The same interaction source goes to combinedClickable and focusable, so isFocused reflects
    // this card's own focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    // A part is dropped when it is hidden or its formatter returns empty, so the separator only
    // appears between two present parts.
    val meta = listOfNotNull(
        formatCount(viewCount).takeIf { visibility.showViewCount && it.isNotEmpty() }?.let { "$it 播放" },
        formatPublishedDate(publishedAtEpochSeconds).takeIf { visibility.showPublishDate && it.isNotEmpty() },
    ).joinToString(" · ")

    // indication is null because focus is shown by the background and border chosen here.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (isFocused) BiliColors.cardFocused else BiliColors.card)
            .border(
                width = if (isFocused) TvFocus.BorderWidth else 0.dp,
                color = if (isFocused) TvFocus.BorderColor else Color.Transparent,
                shape = shape
            )
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
            .padding(size.paddingDp.dp)
    ) {
        // The cover slot keeps its 16:9 shape with or without an image, so cards in a row line up.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(BiliColors.cardRaised)
        ) {
            // A blank URL leaves only the placeholder box.
            if (coverUrl.isNotBlank()) {
                BiliAsyncImage(
                    url = coverUrl,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    targetWidth = size.minColumnWidthDp.dp
                )
            }
            // A zero duration, the decode default, draws no badge.
            if (visibility.showDuration && duration > 0L) {
                Text(
                    text = formatDuration(duration),
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .background(Color(0x99000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = (11 * size.contentScale).sp
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = title,
            color = BiliColors.textPrimary,
            fontSize = (14 * size.contentScale).sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = ownerName,
            color = BiliColors.textSecondary,
            fontSize = (12 * size.contentScale).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // When both parts are hidden or empty the meta line is left out, leaving no blank line.
        if (meta.isNotEmpty()) {
            Text(
                text = meta,
                color = BiliColors.textTertiary,
                fontSize = (11 * size.contentScale).sp,
                maxLines = 1
            )
        }
    }
}

/**
 * A [VideoGridCard] for a focus-restoring list: it takes [focusRequester], moves focus right to
 * [nextFocusRequester] when given, reports focus through [onFocused], and takes focus when it
 * enters composition if [restoreMemory] points at it or it is the [initialFocus] card.
 */
@Composable
fun VideoGridCard(
    item: VideoCard,
    sectionKey: String,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    initialFocus: Boolean = false,
    nextFocusRequester: FocusRequester? = null,
    restoreMemory: FocusMemory? = null,
    onFocused: () -> Unit = {},
) {
    // Keyed on section and bvid, so focus is requested again only when the card shows another
    // video or section, not on every recomposition.
    LaunchedEffect(sectionKey, item.bvid) {
        if (restoreMemory != null || initialFocus) {
            // Waiting one frame lets the focusRequester modifier attach first; requesting focus
            // earlier can fail because the node may not be in the tree yet.
            withFrameNanos {}
            focusRequester.requestFocus()
        }
    }
    // These modifiers come first in the base card's chain, so focusRequester, focusProperties and
    // onFocusChanged act on the focusable added later in that chain.
    VideoCardItem(
        card = item,
        onClick = onClick,
        modifier = modifier
            .focusRequester(focusRequester)
            .focusProperties { nextFocusRequester?.let { right = it } }
            .onFocusChanged { if (it.isFocused) onFocused() },
    )
}

/** A [VideoGridCard] filled from a [VideoCard]. */
@Composable
fun VideoCardItem(
    card: VideoCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    VideoGridCard(
        title = card.title,
        ownerName = card.ownerName,
        coverUrl = card.coverUrl,
        viewCount = card.viewCount,
        onClick = onClick,
        modifier = modifier,
        publishedAtEpochSeconds = card.publishedAtEpochSeconds,
        duration = card.duration,
        onLongClick = onLongClick,
    )
}

/** Seconds as m:ss, or h:mm:ss from an hour on; e.g. 65 gives "1:05" and 3725 "1:02:05". */
internal fun formatDuration(seconds: Long): String {
    // Negative input is clamped, so it gives "0:00".
    val total = seconds.coerceAtLeast(0L)
    val hours = total / 3_600
    val minutes = total % 3_600 / 60
    val secs = total % 60
    // Under an hour the minutes are not padded, so 59 gives "0:59" and 600 gives "10:00".
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, secs) else "%d:%02d".format(minutes, secs)
}
