/*
 * Renders one horizontal, focusable video entry for a TV list, with a 16:9 cover on the left and
 * the title, owner, an optional extra line and the play count stacked on the right. A single
 * interaction source is shared by the click and focus modifiers. Its focus state drives the card's
 * background colour and white border, so a focus change restyles the whole row. Play counts pass
 * through formatCount, which shortens large numbers with Chinese unit suffixes and yields an empty
 * string for zero or negative counts.
 */
package com.example.bilitv.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VideoListCard(
    title: String,
    ownerName: String,
    coverUrl: String,
    onClick: () -> Unit,
    playCount: Long = 0,
    tertiaryText: String = "",
    modifier: Modifier = Modifier,
    width: Dp = 240.dp,
) {
    // remember keeps the same source across recompositions, so the collected focus state below is
    // not lost when the card recomposes.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val bgColor = if (isFocused) BiliColors.cardFocused else BiliColors.card
    // The cover height keeps a 16:9 ratio to the given width: the default 240.dp gives 135.dp.
    val coverHeight = width * 9 / 16

    // indication = null removes the ripple, leaving the focused background and border as the only
    // feedback. Both clickable and focusable use interactionSource, so focus gained through either
    // one reaches isFocused.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) Color.White else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cover
        Box(
            modifier = Modifier
                .width(width)
                .height(coverHeight)
                .clip(RoundedCornerShape(8.dp))
                .background(BiliColors.cardRaised),
            contentAlignment = Alignment.Center
        ) {
            // A blank URL leaves the box empty, showing only the cardRaised background at full
            // cover size.
            if (coverUrl.isNotBlank()) {
                BiliAsyncImage(
                    url = coverUrl,
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(coverHeight),
                    contentScale = ContentScale.Crop,
                    targetWidth = width
                )
            }
        }

        Spacer(modifier = Modifier.width(14.dp))

        // Info
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = BiliColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = ownerName,
                color = BiliColors.textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The tertiary line and its trailing spacer are added or dropped together, so the gap
            // before the play count stays 4.dp either way.
            if (tertiaryText.isNotBlank()) {
                Text(
                    text = tertiaryText,
                    color = BiliColors.textTertiary,
                    fontSize = 12.sp,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(4.dp))
            }
            // With the default playCount of 0 this Text is still composed but shows an empty
            // string.
            Text(
                text = formatCount(playCount),
                color = BiliColors.textTertiary,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Uses integer division, so results truncate rather than round: 123_456 gives "12万", 250_000_000
 * gives "2亿", and 9_999 stays "9999".
 */
internal fun formatCount(count: Long): String {
    // Zero and negative counts both map to an empty string.
    if (count <= 0) return ""
    return when {
        count >= 100_000_000 -> "${count / 100_000_000}亿"
        count >= 10_000 -> "${count / 10_000}万"
        else -> count.toString()
    }
}
