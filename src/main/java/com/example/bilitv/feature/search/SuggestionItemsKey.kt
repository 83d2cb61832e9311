/*
 * Maps an index to a key by applying the item-based function to the list entry.
 */
package com.example.bilitv.feature.search

class SuggestionItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
