/*
 * Key function that ignores its item and always returns null.
 */
package com.example.bilitv.feature.search

object CategoryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
