/*
 * Callable that sets the query to its keyword, then submits; QueryChanged must be dispatched
 * first.
 */
package com.example.bilitv.feature.search

internal class SubmitKeywordAction(
    private val viewModel: SearchViewModel,
    private val keyword: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.dispatch(SearchAction.QueryChanged(keyword))
        viewModel.dispatch(SearchAction.Submit)
    }
}
