/*
 * Adapts a key function taking (index, item) to an index-only lazy-grid key.
 */
package com.example.bilitv.feature.dynamic

private class CreatorGridKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
