/*
 * Renders the like button, labelled and checked from the relation and like flags, and dispatches
 * ToggleLike on every click.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.LikeButtonItem(
    viewModel: DetailViewModel,
    uiState: State<DetailUiState>,
) {
    val state = uiState.value
    ActionButton(
        text = when {
            // Checked also needs relationLoaded, so a leftover isLiked never shows as checked
            // before loading.
            !state.relationLoaded -> "点赞状态未确认"
            state.isLiked -> "已点赞"
            else -> "点赞"
        },
        checked = state.isLiked && state.relationLoaded,
        onClick = { viewModel.dispatch(DetailAction.ToggleLike) },
    )
}
