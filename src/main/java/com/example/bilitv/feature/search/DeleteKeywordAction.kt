/*
 * Callable that asks the search view model to delete one stored history keyword when invoked.
 */
package com.example.bilitv.feature.search

internal class DeleteKeywordAction(
    private val viewModel: SearchViewModel,
    private val keyword: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.dispatch(SearchAction.DeleteHistoryKeyword(keyword))
    }
}
