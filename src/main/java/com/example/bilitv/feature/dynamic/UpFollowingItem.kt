/*
 * Renders one followed uploader's row with name and face, and selects that uploader by mid on
 * click.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.bilitv.core.model.UpInfo

internal class UpFollowingItem(
    private val up: UpInfo,
    private val viewModel: DynamicViewModel,
    private val uiState: State<DynamicUiState>,
) {
    @Composable fun LazyItemScope.Content() {
        // Shown as selected while the state's selectedUpMid matches this uploader's mid.
        FollowingUpItem(up.name, onClick = { viewModel.dispatch(DynamicAction.UpSelected(up.mid)) }, face = up.face, selected = uiState.value.selectedUpMid == up.mid)
    }
}
