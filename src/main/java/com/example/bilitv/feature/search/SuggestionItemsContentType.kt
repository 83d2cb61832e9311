/*
 * Maps an index to a content type by applying the item-based function to the list entry.
 */
package com.example.bilitv.feature.search

class SuggestionItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
