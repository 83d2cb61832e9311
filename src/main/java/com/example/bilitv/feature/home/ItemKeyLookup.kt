/*
 * Maps an index to key of that item; out-of-range indexes throw.
 */
package com.example.bilitv.feature.home

class ItemKeyLookup(
    private val key: ((Any?) -> Any?),
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
