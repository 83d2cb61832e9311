/*
 * Draws the header block of a video detail list: an optional row with the owner and publish date,
 * followed by a row with the play and danmaku counts. The owner is shown one of two ways. If
 * detailCreatorRoute returns a route for the detail, the owner becomes a focusable, clickable chip
 * that passes that route to navigateWithFocus. Otherwise the owner is plain text. Item is an
 * extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.formatPublishedDate
import com.example.bilitv.core.ui.tvFocusable

/**
 * Holds one VideoDetail and the navigation callback; the callback receives the creator route
 * string when the owner chip is clicked.
 */
class DetailHeaderItem(
    private val detail: VideoDetail,
    private val navigateWithFocus: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item() {
        // An empty result hides the date both in the row condition and in the trailing date text.
        val publishedText = formatPublishedDate(detail.publishedAtEpochSeconds)
        // A non-null route selects the clickable chip; null falls back to a plain name or nothing.
        val creatorRoute = detailCreatorRoute(detail)

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The first row is skipped entirely when there is no name, no route and no date,
            // leaving only the stats row.
            if (detail.ownerName.isNotBlank() || creatorRoute != null || publishedText.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (creatorRoute != null) {
                        // With a route but a blank name, the label falls back to the ownerMid,
                        // e.g. ownerMid 123 gives "UP 主 123".
                        val creatorLabel = detail.ownerName.ifBlank {
                            "UP 主 ${detail.ownerMid}"
                        }
                        // Keyed on ownerMid, so a different owner gets a fresh interaction source,
                        // while recompositions for the same owner keep the existing one.
                        val creatorInteractionSource = remember(detail.ownerMid) { MutableInteractionSource() }
                        // clip comes before tvFocusable and padding, so anything those modifiers
                        // draw is cut to the 8dp rounded shape, and the padding sits inside the
                        // clickable area.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .semantics {
                                    // Gives accessibility services a description built from the
                                    // same label the chip shows.
                                    contentDescription = "打开 $creatorLabel 的 UP 主空间"
                                }
                                .clip(RoundedCornerShape(8.dp))
                                .tvFocusable(
                                    interactionSource = creatorInteractionSource,
                                    onClick = { navigateWithFocus(creatorRoute) },
                                    8.dp,
                                )
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weighted name takes the leftover width and ellipsizes, so the
                            // trailing hint text stays visible.
                            Text(
                                text = creatorLabel,
                                modifier = Modifier.weight(1f),
                                color = BiliColors.textSecondary,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Text(
                                text = "空间 ›",
                                color = BiliColors.accentPink,
                                fontSize = 12.sp,
                                maxLines = 1,
                            )
                        }
                    } else if (detail.ownerName.isNotBlank()) {
                        // Used when a name exists but there is no route: it has the same style as
                        // the chip's label, with no focus or click handling.
                        Text(
                            text = detail.ownerName,
                            modifier = Modifier.weight(1f),
                            color = BiliColors.textSecondary,
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // Follows either owner form after a dot separator, offset by 8dp.
                    if (publishedText.isNotEmpty()) {
                        Text(
                            text = "· $publishedText",
                            modifier = Modifier.padding(start = 8.dp),
                            color = BiliColors.textTertiary,
                            fontSize = 13.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Always rendered, regardless of owner or date data.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "${formatCount(detail.viewCount)}播放",
                    color = BiliColors.textTertiary,
                    fontSize = 13.sp,
                )
                Text(
                    text = "${formatCount(detail.danmakuCount)}弹幕",
                    color = BiliColors.textTertiary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
