/*
 * Maps an index to the key of the list item at that index.
 */
package com.example.bilitv.feature.live

private class LiveAreaBarKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
