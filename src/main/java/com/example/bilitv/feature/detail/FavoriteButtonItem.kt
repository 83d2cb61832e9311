/*
 * Renders the favorite button, whose label and checked mark follow the pending-action,
 * relation-loaded and favorite flags, and dispatches ToggleFavorite unless an action is pending.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.FavoriteButtonItem(
    uiState: State<DetailUiState>,
    viewModel: DetailViewModel,
) {
    val state = uiState.value
    ActionButton(
        text = when {
            // A pending action outranks all other labels, hiding favorite status meanwhile.
            state.actionInProgress -> "处理中…"
            !state.relationLoaded -> "收藏状态未确认"
            state.isFavorite -> "已收藏"
            else -> "收藏到…"
        },
        checked = state.relationLoaded && state.isFavorite,
        onClick = {
            if (!uiState.value.actionInProgress) {
                // The guard reads uiState.value at click time, not the captured state, so stale
                // renders cannot dispatch during a pending action.
                viewModel.dispatch(DetailAction.ToggleFavorite)
            }
        },
    )
}
