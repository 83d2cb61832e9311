/*
 * Footer cell of the search grid that shows load-more status and starts fetching the next page.
 * The label and color come from the current state: loading, failed append, or idle. On click it
 * registers the append focus keys before it dispatches LoadMore, so focus can follow onto the
 * appended items.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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

@Composable
internal fun LazyGridItemScope.LoadMoreItem(
    uiState: State<SearchUiState>,
    appendFocus: ManualAppendFocus,
    appendKeys: List<String>,
    viewModel: SearchViewModel,
) {
    // An append failure is recognised only by this error text prefix, so the error message must
    // keep it for the retry label and pink color to appear.
    val hasLoadMoreError = uiState.value.error?.startsWith("追加加载失败") == true
    val interaction = remember { MutableInteractionSource() }
    val state = uiState.value
    val label = when {
        state.loadingMore -> "正在加载…"
        hasLoadMoreError -> "追加加载失败，按确认重试"
        else -> "加载更多"
    }
    val color = if (hasLoadMoreError) BiliColors.accentPink else BiliColors.textSecondary
    val onClick = remember(uiState, appendFocus, appendKeys, viewModel) {
        {
            // State is read at click time rather than from the captured label state, so a click
            // while a load is running does nothing.
            val current = uiState.value
            if (!current.loadingMore) {
                appendFocus.request(appendKeys)
                viewModel.dispatch(SearchAction.LoadMore)
            }
        }
    }
    Text(
        text = label,
        color = color,
        fontSize = 14.sp,
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(interactionSource = interaction, onClick = onClick)
            .padding(16.dp),
    )
}
