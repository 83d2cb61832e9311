/*
 * Turns an (index, item) key function into a lookup by index alone over this list.
 */
package com.example.bilitv.feature.dynamic

private fun <T> List<T>.itemsIndexedKeyProvider(
    key: (Int, T) -> Any
): (Int) -> Any = { index -> key(index, this[index]) }
