/*
 * Adapts an item-based key function to index lookups in the captured list.
 */
package com.example.bilitv.feature.search

class CategoryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
