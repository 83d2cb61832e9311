/*
 * Maps an index to a key by calling key with that index and the item stored there.
 */
package com.example.bilitv.feature.live

private class LiveSettingsItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
