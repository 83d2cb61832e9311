/*
 * Renders one Mine tab chip for a lazy-list index, marking it selected when it equals the UI
 * state's selected tab. Clicking the chip runs a remembered TabChangeAction.
 */
package com.example.bilitv.feature.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class MineTabContent(
    private val items: List<*>,
    private val viewModel: MineViewModel,
    private val initialTabRequester: FocusRequester,
    private val uiState: State<MineUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This is an unchecked cast, so an item that is not a MineTab throws ClassCastException.
        val tab = items[index] as MineTab
        // Only the selected tab's chip receives initialTabRequester, and every other chip gets
        // null.
        TabChip(
            label = tab.label,
            selected = uiState.value.selectedTab == tab,
            onClick = remember(viewModel, tab) {
                TabChangeAction(viewModel, tab)
            },
            focusRequester = if (uiState.value.selectedTab == tab) initialTabRequester else null
        )
    }
}
