/*
 * Dispatches HomeAction.LoadMore to the view model for every emitted value, whatever that value
 * is.
 */
package com.example.bilitv.feature.home

import kotlinx.coroutines.flow.FlowCollector

private class HomeLoadMoreCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.dispatch(HomeAction.LoadMore)
    }
}
