/*
 * Renders the "全部" entry of the following pane's UP list. Clicking it dispatches UpSelected with
 * mid 0 to the view model.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * "全部"项：selectedUpMid==0 时选中，点击选中全部（mid 为 0）。
 */
@Composable
internal fun LazyItemScope.FollowingPaneAllUpsItem(
    viewModel: DynamicViewModel,
    uiStateDelegate: State<DynamicUiState>,
) {
    // The selected flag is read from the shared state on each recomposition, so this entry is
    // highlighted whenever selectedUpMid is 0.
    FollowingUpItem(
        name = "全部",
        onClick = { viewModel.dispatch(DynamicAction.UpSelected(0L)) },
        selected = uiStateDelegate.value.selectedUpMid == 0L,
        modifier = Modifier.width(112.dp)
    )
}
