package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector<T>(
    private val gridState: LazyGridState,
    private val dispatch: (UpSpaceAction) -> Unit,
) : FlowCollector<Int?> {
    /**
     * A null index or an empty grid never requests more. With 20 items, indexes 16 and up dispatch
     * LoadMore.
     */
    override suspend fun emit(visibleIndex: Int?) {
        val totalItems = gridState.layoutInfo.totalItemsCount
        // Request the next page once the index comes within 4 items of the end.
        if (visibleIndex != null && totalItems > 0 && visibleIndex >= totalItems - 4) {
            dispatch(UpSpaceAction.LoadMore)
        }
    }
}
