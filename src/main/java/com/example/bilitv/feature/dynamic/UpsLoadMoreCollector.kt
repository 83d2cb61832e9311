/*
 * Receives the last visible index of the uploader list and requests the next page of uploaders as
 * the end comes near.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class UpsLoadMoreCollector(
    private val listState: LazyListState,
    private val viewModel: DynamicViewModel,
    private val uiState: State<DynamicUiState>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val total = listState.layoutInfo.totalItemsCount
        // The threshold is three from the end, so with 10 rows, indices 7 and up qualify.
        if (value != null && total > 0 && value >= (total - 3)) {
            val state = uiState.value
            if (state.upsHasMore && !state.upsLoading && state.upsError == null) {
                viewModel.dispatch(DynamicAction.LoadMoreUps)
            }
        }
    }
}
