/*
 * Calls onMore when an emitted index comes within three items of the list's end.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val listState: LazyListState,
    private val onMore: () -> Unit
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val total = listState.layoutInfo.totalItemsCount
        // With 20 items, an index of 17 or more triggers loading. A null index or an empty list
        // never does.
        if (value != null && total > 0 && value >= total - 3) onMore()
    }
}
