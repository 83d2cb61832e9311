/*
 * Draws one tab of a lazy tab row as a CategoryChoice, reading the selected tab, the panel flag
 * and the filter options from the shared UI state each time it composes. The filter tab shows as
 * selected either when it is the chosen tab or while the filter panel is open. Its label also
 * gains a count of the filter values that are set. Focus and click handlers are remembered, so new
 * action objects are built only when their keys change.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal class CategoryTabItemContent(
    private val items: List<PgcTab>,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val focusRoute: String,
    private val tabList: LazyListState,
    private val viewModel: CategoryViewModel,
    private val stateDelegate: State<CategoryUiState>,
) {
    @Composable
            operator fun invoke(scope: LazyItemScope, index: Int) {
                val tab = items[index]
                val isFilterTab = tab == PgcTab.FILTER
                // Because stateDelegate.value is read during composition, this item recomposes
                // when the UI state changes.
                val selected = tab == stateDelegate.value.selectedPgcTab ||
                    (isFilterTab && stateDelegate.value.filterPanelOpen)
                val label = if (isFilterTab) {
                    // Number of filter values currently set
                    val selectedCount = stateDelegate.value.filterOptions
                        ?.values
                        ?.values
                        ?.count { it.isNotBlank() && it != "-1" }
                        ?: 0
                    // Two values other than the "全部" default ("-1") give the label followed by
                    // "(2)". Null options count as zero and show the plain label.
                    if (selectedCount > 0) {
                        "${tab.label}($selectedCount)"
                    } else {
                        tab.label
                    }
                } else {
                    tab.label
                }
                CategoryChoice(
                    label = label,
                    selected = selected,
                    id = "tab:${tab.name}",
                    requesters = requesters,
                    onFocused = remember(focusRoute, tab, index, tabList) {
                        // Keyed on route, tab, index and list state, so a moved tab gets a fresh
                        // focus action.
                        SaveTabFocusAction(focusRoute, tab, index, tabList)
                    },
                    onClick = remember(isFilterTab, viewModel, tab) {
                        // Rebuilt only when the filter flag, view model or tab changes.
                        SelectTabAction(isFilterTab, viewModel, tab)
                    },
                )
            }
}
