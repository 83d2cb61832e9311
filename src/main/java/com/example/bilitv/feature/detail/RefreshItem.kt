/*
 * Renders a fixed refresh button that dispatches Refresh only while no action is pending.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.RefreshItem(
    uiState: State<DetailUiState>,
    viewModel: DetailViewModel,
) {
    ActionButton(
        text = "刷新",
        checked = false,
        onClick = {
            if (!uiState.value.actionInProgress) {
                // The current state is read at click time, so presses during a pending action are
                // ignored.
                viewModel.dispatch(DetailAction.Refresh)
            }
        },
    )
}
