/*
 * Grid footer row that shows the append-loading status and asks the view model for more items when
 * clicked. Its label and colour come from the ui state: one text while loading, the pink retry
 * text after an append failure, and the plain label otherwise.
 */
package com.example.bilitv.feature.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus

@Composable
private fun LazyGridItemScope.LoadMoreItem(
    focus: ManualAppendFocus,
    keys: List<String>,
    viewModel: MineViewModel,
    uiState: State<MineUiState>,
) {
    // An append failure is recognized only by the error text's prefix, which matches the retry
    // label below. Any other error, or no error, shows the plain label.
    val appendFailed = uiState.value.error?.startsWith("追加加载失败") == true
    Text(
        text = when {
            uiState.value.loadingMore -> "正在加载…"
            appendFailed -> "追加加载失败，按确认重试"
            else -> "加载更多"
        },
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !uiState.value.loadingMore) {
                // The current keys go to the append focus helper before LoadMore is dispatched.
                // Clicking is disabled while loadingMore is true, so a load in flight is not
                // requested twice.
                focus.request(keys)
                viewModel.dispatch(MineAction.LoadMore)
            }
            .focusable()
            .padding(16.dp),
        color = if (appendFailed) BiliColors.accentPink else BiliColors.textSecondary,
        fontSize = 14.sp,
    )
}
