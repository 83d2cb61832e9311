/*
 * Reads the item at index, so an out-of-range index throws, and then returns null.
 */
package com.example.bilitv.feature.live

private class LiveSettingsItemPlaceholder<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
