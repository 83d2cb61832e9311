/*
 * Adapts a key function that takes index and tab to the lazy list's index-only key callback.
 */
package com.example.bilitv.feature.category

class CategoryTabKey(
    private val key: (Int, PgcTab) -> Any?,
    private val items: List<PgcTab>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
