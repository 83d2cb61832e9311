/*
 * Every row gets a null content type. items[index] still throws for an out-of-range index.
 */
package com.example.bilitv.feature.category

internal class CategoryListItemType(
    private val items: List<CategoryInfo>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
