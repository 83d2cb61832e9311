/*
 * Renders the watch-later button, labelled and checked from the pending-action, watch-later-loaded
 * and membership flags, and dispatches ToggleWatchLater unless an action is pending.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.WatchLaterButtonItem(
    uiState: State<DetailUiState>,
    viewModel: DetailViewModel,
) {
    val state = uiState.value
    ActionButton(
        text = when {
            state.actionInProgress -> "处理中…"
            // This button depends on watchLaterLoaded rather than relationLoaded, so it confirms
            // separately from like and favorite.
            !state.watchLaterLoaded -> "稍后再看状态未确认"
            state.isInWatchLater -> "已添加"
            else -> "稍后再看"
        },
        checked = state.watchLaterLoaded && state.isInWatchLater,
        onClick = {
            if (!uiState.value.actionInProgress) {
                // Reached only when the click-time state shows no pending action, so repeated
                // presses do not stack toggles.
                viewModel.dispatch(DetailAction.ToggleWatchLater)
            }
        },
    )
}
