/*
 * Builds the header of a PGC season detail grid: cover, title, broadcast, genre and rating lines,
 * a play button for one resolved episode, a synopsis that can expand to show cast and staff, and
 * an episode-count caption. The class holds the season data, two focus requesters and a shared
 * expanded flag, and Content must run inside a lazy grid item. The play button and the expand
 * toggle point at each other through focusProperties, so D-pad up and down move between them.
 * Pressing the toggle flips expandedInfo, which recomposes the synopsis line limit and the cast
 * and staff blocks.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PgcSeason
import com.example.bilitv.core.ui.BiliAsyncImage
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

/**
 * The caller owns expandedInfo; this class reads it and writes it. So whoever creates it decides
 * how long the expanded state lasts.
 */
internal class PgcDetailInfoItem(
    private val season: PgcSeason,
    private val requestedEpId: Long,
    private val infoFocus: FocusRequester,
    private val playFocus: FocusRequester,
    private val expandedInfo: MutableState<Boolean>,
    private val onNavigate: (String) -> Unit,
    private val seasonId: Long,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            BiliAsyncImage(
                season.coverUrl,
                season.title,
                Modifier.size(96.dp, 144.dp),
                ContentScale.Crop,
                96.dp,
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(season.title, color = BiliColors.TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // Joins only the non-blank parts with " · ". For example, a blank updateSummary,
                // areas ["日本","中国"] and publishTime "X" give "日本 / 中国 · 站内上线：X". If every part is
                // blank, the placeholder text is shown.
                Text(
                    listOfNotNull(
                        season.updateSummary.takeIf(String::isNotBlank),
                        season.areas.joinToString(" / ").takeIf(String::isNotBlank),
                        season.publishTime.takeIf(String::isNotBlank)?.let { "站内上线：$it" },
                    ).joinToString(" · ").ifBlank { "播出信息暂未提供" },
                    color = BiliColors.TextSecondary,
                    fontSize = 15.sp,
                )
                Text(
                    season.genres.joinToString(" / ").ifBlank { "类型暂未提供" },
                    color = BiliColors.TextSecondary,
                    fontSize = 15.sp,
                )
                // A score of 9.5 with a null ratingCount shows "评分 9.5". With a count of 100 it
                // shows "评分 9.5 · 100人评分". A null score shows the placeholder whatever the count
                // is.
                Text(
                    season.ratingScore?.let { score -> "评分 $score" + season.ratingCount?.let { " · ${it}人评分" }.orEmpty() }
                        ?: "暂无评分",
                    color = BiliColors.AccentPink,
                    fontSize = 17.sp,
                )
                // A null index from resolvePgcFocusIndex becomes -1, so getOrNull returns null and
                // the play button is left out.
                val targetEpisode = season.episodes
                    .getOrNull(
                        resolvePgcFocusIndex(
                            season.episodes.map(PgcEpisode::epId),
                            0L,
                            requestedEpId,
                        ) ?: -1
                    )
                // The label uses indexShow, or the title when indexShow is blank. An all-digit
                // value such as "12" becomes "第12集". Any other value is shown as it is, and an
                // empty value stays empty.
                targetEpisode?.let { episode ->
                    val index = episode.indexShow.ifBlank { episode.title }
                        .let { value -> if (value.isNotEmpty() && value.all(Char::isDigit)) "第${value}集" else value }
                    Text(
                        text = "播放 · $index",
                        modifier = Modifier
                            .focusRequester(playFocus)
                            .focusProperties {
                                // This is the same condition that shows the expand toggle below,
                                // and infoFocus is attached only when the toggle exists. The two
                                // conditions must stay in step, or down would point at a requester
                                // that has no node.
                                if (
                                    season.synopsis.isNotBlank() ||
                                    season.actors.isNotBlank() ||
                                    season.staff.isNotBlank()
                                ) {
                                    down = infoFocus
                                }
                            }
                            .tvFocusable(
                                remember { MutableInteractionSource() },
                                onClick = { onNavigate("player/pgc/$seasonId?epId=${episode.epId}") },
                            )
                            .padding(12.dp),
                        color = BiliColors.AccentPink,
                        fontSize = 17.sp,
                    )
                }
                Text(
                    "简介：${season.synopsis.ifBlank { "暂无简介" }}",
                    color = BiliColors.TextPrimary,
                    fontSize = 17.sp,
                    maxLines = if (expandedInfo.value) Int.MAX_VALUE else 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The toggle appears only when there is something to expand or show. Its text
                // switches between the collapse and expand labels as expandedInfo changes.
                if (season.synopsis.isNotBlank() || season.actors.isNotBlank() || season.staff.isNotBlank()) {
                    Text(
                        text = if (expandedInfo.value) "收起详情" else "展开简介与演职员",
                        modifier = Modifier
                            .focusRequester(infoFocus)
                            .focusProperties {
                                // Up returns to the play button, which is the reverse of the down
                                // link set on that button.
                                up = playFocus
                            }
                            .tvFocusable(
                                remember { MutableInteractionSource() },
                                onClick = { expandedInfo.value = !expandedInfo.value },
                            )
                            .padding(12.dp),
                        color = BiliColors.AccentPink,
                        fontSize = 16.sp,
                    )
                }
                // Cast and staff show only while expanded. Each block is left out when its text is
                // blank.
                if (expandedInfo.value) {
                    if (season.actors.isNotBlank()) {
                        Text("演职员\n${season.actors}", color = BiliColors.TextSecondary, fontSize = 16.sp)
                    }
                    if (season.staff.isNotBlank()) {
                        Text("制作信息\n${season.staff}", color = BiliColors.TextSecondary, fontSize = 16.sp)
                    }
                }
                // The count comes straight from episodes.size, so an empty season reads as 0
                // episodes.
                Text(
                    "选集 · ${season.episodes.size} 集 · 选择一集播放",
                    color = BiliColors.TextSecondary,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
