/*
 * Click callback that sends CategorySelected with the category's id to the view model.
 */
package com.example.bilitv.feature.category

@Suppress("FunctionName")
internal class SelectCategoryAction(
    private val viewModel: CategoryViewModel,
    private val category: CategoryInfo,
) : () -> Unit {
    override fun invoke() {
        viewModel.dispatch(CategoryAction.CategorySelected(category.id))
    }
}
