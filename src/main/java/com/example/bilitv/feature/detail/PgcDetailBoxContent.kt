/*
 * Lays out the body of a season detail screen as a lazy grid: a full-width info header, one card
 * per episode, and a retry item when the episode list is empty. The caller owns the grid state,
 * the focus requesters and the mutable state; invoke must run inside a BoxWithConstraints scope
 * because the available width picks one or two columns. Each episode card stores its
 * FocusRequester in the shared requesters map under its epId and writes its epId into
 * lastEpisodeId when it gains focus. Focus properties send moves up from the first row to the info
 * block and left from the first column to the play button.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.example.bilitv.core.model.PgcSeason
import com.example.bilitv.core.ui.VideoListCard

/**
 * 番剧详情正文，负责剧集列表和详情信息的组合。
 */
internal class PgcDetailBoxContent(
    private val listState: LazyGridState,
    private val season: PgcSeason,
    private val requestedEpId: Long,
    private val playFocus: FocusRequester,
    private val infoFocus: FocusRequester,
    private val onNavigate: (String) -> Unit,
    private val seasonId: Long,
    private val expandedInfo: MutableState<Boolean>,
    private val requesters: SnapshotStateMap<Long, FocusRequester>,
    private val lastEpisodeId: MutableState<Long>,
    private val retryFocus: FocusRequester,
    private val viewModel: PgcDetailViewModel
) {
    /**
     * 渲染详情正文，包括简介与剧集卡片。
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // At 760dp or wider the grid uses two columns and 112dp cards; for example, 800dp gives
        // two columns and 720dp gives one column with 120dp cards.
        val isWideScreen = boxScope.maxWidth >= 760.dp
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (isWideScreen) 2 else 1),
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(key = "season-info", span = { GridItemSpan(maxLineSpan) }) {
                with(PgcDetailInfoItem(
                    season = season,
                    requestedEpId = requestedEpId,
                    infoFocus = infoFocus,
                    playFocus = playFocus,
                    expandedInfo = expandedInfo,
                    onNavigate = onNavigate,
                    seasonId = seasonId
                )) { Content() }
            }
            // Keys are epIds, so each epId must be unique within the list.
            itemsIndexed(season.episodes, key = { _, episode -> episode.epId }) { index, episode ->
                val focusRequester = remember(episode.epId) { FocusRequester() }
                // The requester is registered on entry and removed on dispose; the identity check
                // leaves in place any newer requester already stored under the same epId.
                DisposableEffect(episode.epId, focusRequester) {
                    requesters[episode.epId] = focusRequester
                    onDispose {
                        if (requesters[episode.epId] === focusRequester) {
                            requesters.remove(episode.epId)
                        }
                    }
                }
                // A blank index label falls back to a 1-based label, and a blank cover falls back
                // to the season cover. Duration is shown using whole-minute integer division, so
                // 150 seconds shows 2 and anything under 60 shows 0.
                VideoListCard(
                    episode.title,
                    episode.indexShow.ifBlank { "第${index + 1}集" },
                    episode.coverUrl.ifBlank { season.coverUrl },
                    PgcPlayerNavigation(onNavigate, seasonId, episode),
                    0L,
                    (if (episode.epId == requestedEpId) "已定位 · " else "") + "${episode.duration / 60} 分钟",
                    Modifier
                        .focusRequester(focusRequester)
                        .focusProperties {
                            val columns = if (isWideScreen) 2 else 1
                            // 首行向上回到简介，首列向左回到播放按钮
                            if (index < columns) {
                                up = infoFocus
                            }
                            // In two columns, indices 0, 2, 4… go left to the play button. In one
                            // column, every card does.
                            if (index % columns == 0) {
                                left = playFocus
                            }
                        }
                        .onFocusChanged { state ->
                            if (state.isFocused) {
                                lastEpisodeId.value = episode.epId
                            }
                        },
                    if (isWideScreen) 112.dp else 120.dp
                )
            }
            // This item comes after the header, so the retry control appears only when no episode
            // cards exist.
            if (season.episodes.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    PgcRetryItem(retryFocus = retryFocus, viewModel = viewModel)
                }
            }
        }
    }
}
