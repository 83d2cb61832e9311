/*
 * Callable that switches the search category in the view model when invoked.
 */
package com.example.bilitv.feature.search

internal class SelectCategoryAction(
    private val viewModel: SearchViewModel,
    private val category: SearchCategory,
) : () -> Unit {
    override fun invoke() {
        viewModel.dispatch(SearchAction.CategoryChanged(category))
    }
}
