/*
 * Forwards a category click to the onSelect callback with that category's id.
 */
package com.example.bilitv.feature.home

internal class CategoryClickAction(
    private val onSelect: (String) -> Unit,
    private val category: HomeCategory,
) : () -> Unit {
    override fun invoke() {
        onSelect(category.id)
    }
}
