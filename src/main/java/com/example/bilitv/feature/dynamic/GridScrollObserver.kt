/*
 * Watches the content grid's scroll position and feeds the last visible index to
 * GridLoadMoreCollector for automatic paging.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope

internal class GridScrollObserver(
    private val uiState: State<DynamicUiState>,
    private val gridState: LazyGridState,
    private val viewModel: DynamicViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Not started while items are empty or a manual load-more is required, and this check runs
        // only once per invocation.
        if (uiState.value.items.isEmpty() || uiState.value.manualLoadMoreRequired) return
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect(GridLoadMoreCollector(gridState, viewModel, uiState))
    }
}
