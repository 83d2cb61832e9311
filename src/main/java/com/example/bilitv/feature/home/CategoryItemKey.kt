/*
 * Gives the lazy list the key of the category at a given index.
 */
package com.example.bilitv.feature.home

private class CategoryItemKey(
    private val key: (HomeCategory) -> Any,
    private val items: List<HomeCategory>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
