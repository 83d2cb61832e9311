/*
 * Click callback for a tab row entry: the filter entry opens the filter panel, and any other entry
 * dispatches PgcTabSelected.
 */
package com.example.bilitv.feature.category

@Suppress("FunctionName")
internal class SelectTabAction(
    private val isFilterEntry: Boolean,
    private val viewModel: CategoryViewModel,
    private val tab: PgcTab,
) : () -> Unit {
    override fun invoke() {
        // When isFilterEntry is true, tab is not used.
        if (isFilterEntry) {
            viewModel.dispatch(CategoryAction.OpenFilterPanel)
        } else {
            viewModel.dispatch(CategoryAction.PgcTabSelected(tab))
        }
    }
}
