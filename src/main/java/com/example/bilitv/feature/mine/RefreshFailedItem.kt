/*
 * Grid row shown after a failed refresh that keeps the current content on screen. It offers a
 * retry on confirm, in the accent pink colour.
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

@Composable
private fun LazyGridItemScope.RefreshFailedItem(
    viewModel: MineViewModel,
    uiState: State<MineUiState>,
) {
    Text(
        text = "刷新失败，已保留当前内容，按确认重试",
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !uiState.value.loading) {
                // Clicking is disabled while loading is true, so pressing confirm during a refresh
                // already under way dispatches no second Refresh.
                viewModel.dispatch(MineAction.Refresh)
            }
            .focusable()
            .padding(16.dp),
        color = BiliColors.accentPink,
        fontSize = 14.sp,
    )
}
