/*
 * Turns a two-argument key function into an index-only key by looking up items[index].
 */
package com.example.bilitv.feature.category

internal class CategoryGridItemKey(
    private val key: (Int, CategoryInfo) -> Any,
    private val items: List<CategoryInfo>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
