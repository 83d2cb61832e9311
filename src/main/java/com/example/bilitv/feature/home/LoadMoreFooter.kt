/*
 * Renders a focusable lazy-grid footer item that asks the view model for another page. Its label
 * comes from the shared uiState, so it recomposes as loading or error state changes. Activating it
 * registers appendKeys with appendFocus, then dispatches LoadMore.
 */
package com.example.bilitv.feature.home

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

class LoadMoreFooter(
    private val moreInteractionSource: MutableInteractionSource,
    private val uiState: State<HomeUiState>,
    private val appendFocus: ManualAppendFocus,
    private val appendKeys: List<String>,
    private val viewModel: HomeViewModel
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Loading takes priority: if both loading and an error are set, the loading label shows;
        // the error label appends a fixed suffix to the message.
        val text = if (uiState.value.categoryLoadingMore) {
            "\u6b63\u5728\u52a0\u8f7d\u66f4\u591a\u2026"
        } else if (uiState.value.categoryAppendError != null) {
            uiState.value.categoryAppendError + " \u00b7 \u6309\u786e\u8ba4\u91cd\u8bd5"
        } else {
            "\u52a0\u8f7d\u66f4\u591a"
        }
        // Ignore activation while a page is already being appended
        val onActivate: () -> Unit = remember(uiState, appendFocus, appendKeys, viewModel) {
            {
                if (!uiState.value.categoryLoadingMore) {
                    // The focus keys are handed over before LoadMore is dispatched.
                    appendFocus.request(appendKeys)
                    viewModel.dispatch(HomeAction.LoadMore)
                }
            }
        }
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth()
                .then(Modifier.tvFocusable(moreInteractionSource, onActivate))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = BiliColors.accentPink,
            fontSize = 14.sp
        )
    }
}
