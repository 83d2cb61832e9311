/*
 * Grid cell that shows the hot search card and wires its refresh and pick callbacks to view model
 * actions. Both lambdas are remembered per view model, so the card gets stable callbacks across
 * recompositions.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.bilitv.core.content.HotSearchItem

@Composable
internal fun LazyGridItemScope.HotSearchesItem(
    viewModel: SearchViewModel,
    hotSearches: State<List<HotSearchItem>>,
    hotLoading: State<Boolean>,
) {
    val refreshHotSearches = remember(viewModel) {
        {
            viewModel.dispatch(SearchAction.RefreshHotSearches)
        }
    }
    val submitKeyword = remember(viewModel) {
        {
            keyword: String ->
            viewModel.dispatch(SearchAction.QueryChanged(keyword))
            viewModel.dispatch(SearchAction.Submit)
        }
    }
    HotSearchCard(
        items = hotSearches.value,
        loading = hotLoading.value,
        onRefresh = refreshHotSearches,
        onPick = submitKeyword,
    )
}
