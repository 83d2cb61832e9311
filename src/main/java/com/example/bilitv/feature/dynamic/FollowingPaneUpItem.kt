/*
 * Renders one followed UP as a 168 dp item, passing its name and face to FollowingUpItem.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.bilitv.core.model.UpInfo

/**
 * 单个 UP 项：头像 + 名字，点击触发 UpSelected(up.mid)。selectedUpMid==up.mid 时选中。
 */
@Composable
internal fun LazyItemScope.FollowingPaneUpItem(
    up: UpInfo,
    viewModel: DynamicViewModel,
    uiStateDelegate: State<DynamicUiState>,
) {
    // A click dispatches UpSelected with this UP's mid. The item shows as selected while the
    // state's selectedUpMid equals that same mid.
    FollowingUpItem(
        name = up.name,
        onClick = { viewModel.dispatch(DynamicAction.UpSelected(up.mid)) },
        face = up.face,
        selected = uiStateDelegate.value.selectedUpMid == up.mid,
        modifier = Modifier.width(168.dp)
    )
}
