/*
 * Adds a full-width grid item that shows the current content error from uiState followed by a
 * retry prompt. It passes an action to tvFocusable, along with the shared interaction source, that
 * dispatches DynamicAction.RetryContent to the view model. The state is read inside the item, so
 * the item's content shows the latest error when the state changes.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

internal fun LazyGridScope.ContentRetryFooter(
    source: MutableInteractionSource,
    viewModel: DynamicViewModel,
    uiState: State<DynamicUiState>
) {
    // maxLineSpan makes the footer fill the whole row, whatever the grid's column count.
    item(span = { GridItemSpan(maxLineSpan) }) {
        val state by uiState
        Text(
            "${state.error} · 点击重试",
            color = BiliColors.brandRed,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusable(source, {
                    viewModel.dispatch(DynamicAction.RetryContent)
                }, 4.dp)
                .padding(vertical = 12.dp)
        )
    }
}
