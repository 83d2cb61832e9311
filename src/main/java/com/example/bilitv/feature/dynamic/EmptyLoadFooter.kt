/*
 * Adds a full-width footer for when loading has produced consecutive empty pages, so the user can
 * trigger another load. Its action first hands appendKeys to the ManualAppendFocus object, then
 * dispatches DynamicAction.LoadMoreContent to the view model. The label follows
 * uiState.loadingMore.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus
import com.example.bilitv.core.ui.tvFocusable

internal fun LazyGridScope.EmptyLoadFooter(
    source: MutableInteractionSource,
    appendFocus: ManualAppendFocus,
    appendKeys: List<String>,
    viewModel: DynamicViewModel,
    uiState: State<DynamicUiState>
) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        val state by uiState
        // While loadingMore is true, the label says loading is in progress; otherwise it prompts
        // the user to keep loading after the empty pages.
        val text = if (state.loadingMore) "继续加载中..." else "连续空页，点击继续加载"
        Text(
            text,
            color = BiliColors.accentPink,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusable(source, {
                    // This is requested before the dispatch, so the focus request already exists
                    // when the load action starts.
                    appendFocus.request(appendKeys)
                    viewModel.dispatch(DynamicAction.LoadMoreContent)
                }, 6.dp)
                .padding(vertical = 12.dp)
        )
    }
}
