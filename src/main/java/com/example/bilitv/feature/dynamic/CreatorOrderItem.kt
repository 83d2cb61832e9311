/*
 * Draws one sort-order chip labeled by creatorOrderLabel, highlighted when its order matches the
 * state's, and dispatching OrderSelected on click.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.bilitv.core.model.CreatorVideoOrder

@Composable
internal fun LazyItemScope.CreatorOrderItem(
    order: CreatorVideoOrder,
    state: UpSpaceUiState,
    dispatch: (UpSpaceAction) -> Unit,
) {
    val label = creatorOrderLabel(order)
    val selected = state.order == order
    val onClick =
        remember(dispatch, order) { { dispatch(UpSpaceAction.OrderSelected(order)) } }
    CreatorActionChip(label, selected, onClick)
}
