/*
 * Renders the catch-all entry of the followed-uploader list.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AllFollowingItem(
    private val viewModel: DynamicViewModel,
    private val uiState: State<DynamicUiState>,
) {
    @Composable fun LazyItemScope.Content() {
        // Mid 0L stands for all: clicking dispatches it, and the row shows as selected while
        // selectedUpMid is 0L.
        FollowingUpItem("全部", onClick = { viewModel.dispatch(DynamicAction.UpSelected(0L)) }, selected = uiState.value.selectedUpMid == 0L)
    }
}
