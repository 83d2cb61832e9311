/*
 * Streams the last visible index of the uploader list to UpsLoadMoreCollector so uploader pages
 * load while scrolling.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope

internal class UpsScrollObserver(
    private val upsListState: LazyListState,
    private val viewModel: DynamicViewModel,
    private val uiState: State<DynamicUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unlike the grid observer, this runs with no guard, and snapshotFlow emits only when the
        // index changes.
        snapshotFlow { upsListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect(UpsLoadMoreCollector(upsListState, viewModel, uiState))
    }
}
