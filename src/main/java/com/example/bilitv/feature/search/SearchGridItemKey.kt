/*
 * Resolves a grid key from both the index and the item at that index.
 */
package com.example.bilitv.feature.search

class SearchGridItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
