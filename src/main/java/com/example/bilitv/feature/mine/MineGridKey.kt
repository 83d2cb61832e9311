/*
 * Maps a list index to a key computed from both the index and the item at that index.
 */
package com.example.bilitv.feature.mine

private class MineGridKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
