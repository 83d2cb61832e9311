/*
 * Grid item with a message line and a focusable retry label that calls retry on the view model
 * when clicked.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

@Composable
internal fun LazyGridItemScope.PgcRetryItem(
    retryFocus: FocusRequester,
    viewModel: PgcDetailViewModel,
) {
    Column {
        Text("暂无可播放剧集", color = BiliColors.textSecondary)
        Text(
            text = "重试",
            color = BiliColors.accentPink,
            modifier = Modifier
                .focusRequester(retryFocus)
                .tvFocusable(remember { MutableInteractionSource() }, onClick = remember(viewModel) { viewModel::retry })
                .padding(12.dp),
        )
    }
}
