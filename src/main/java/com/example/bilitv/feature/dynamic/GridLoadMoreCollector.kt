/*
 * Receives the last visible grid index and asks the view model for more content when the user
 * nears the end.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class GridLoadMoreCollector(
    private val gridState: LazyGridState,
    private val viewModel: DynamicViewModel,
    private val uiState: State<DynamicUiState>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val total = gridState.layoutInfo.totalItemsCount
        // With 20 items, indices 16 and up qualify, while a null index or an empty grid does
        // nothing.
        if (value != null && total > 0 && value >= (total - 4)) {
            val state = uiState.value
            if (state.hasMore && !state.loading && !state.loadingMore && state.error == null) {
                viewModel.dispatch(DynamicAction.LoadMoreContent)
            }
        }
    }
}
