/*
 * Key function that ignores its argument and always yields null.
 */
package com.example.bilitv.feature.search

object SuggestionItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
