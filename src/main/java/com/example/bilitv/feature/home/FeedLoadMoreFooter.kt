/*
 * Footer row for the feed list that reflects the paging state of the selected category. It looks
 * up feedPaging for that category in uiState and picks a label. At the end of the list with no
 * error, it draws plain tertiary text. Otherwise it draws a pink focusable row. Clicking that row
 * hands the append keys to ManualAppendFocus and dispatches FeedLoadMore.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus
import com.example.bilitv.core.ui.tvFocusable

/** 「加载更多」触发行 */
internal class FeedLoadMoreFooter(
    private val feedMoreInteractionSource: MutableInteractionSource,
    private val feedAppendFocus: ManualAppendFocus,
    private val feedAppendKeys: List<String>,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Before any paging entry exists, paging is null, so loadingMore is false, hasMore is true
        // and appendErr is null, and the row offers the load-more label.
        val paging = uiState.value.feedPaging[uiState.value.selectedCategoryId]
        val loadingMore = paging?.loadingMore == true
        // Comparing with != false counts a missing entry as having more.
        val hasMore = paging?.hasMore != false
        val appendErr = paging?.appendError

        // Branch order sets priority: loading beats an error, and an error beats end-of-list. For
        // example, loadingMore true with an appendError still shows the loading text.
        val label = when {
            loadingMore -> "正在加载更多…"
            appendErr != null -> "$appendErr · 按确认重试"
            !hasMore -> "已经到底了"
            else -> "加载更多"
        }
        // Only the case with no more pages and no error gets the non-focusable row. An error with
        // hasMore false still shows the retry row.
        if (!hasMore && appendErr == null) {
            Text(
                text = label,
                color = BiliColors.textTertiary,
                fontSize = 14.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            )
            return@with
        }
        Text(
            text = label,
            color = BiliColors.accentPink,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusable(
                    interactionSource = feedMoreInteractionSource,
                    onClick = remember(loadingMore, feedAppendFocus, feedAppendKeys, viewModel) {
                        {
                            // Clicks during a load are ignored, so repeated presses cannot
                            // dispatch extra FeedLoadMore actions. The remember key on loadingMore
                            // rebuilds the lambda when that flag flips.
                            if (!loadingMore) {
                                feedAppendFocus.request(feedAppendKeys)
                                viewModel.dispatch(HomeAction.FeedLoadMore)
                            }
                        }
                    }
                )
                .padding(horizontal = 14.dp, vertical = 12.dp)
        )
    }
}
