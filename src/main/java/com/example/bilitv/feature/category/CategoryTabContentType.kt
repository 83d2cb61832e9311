/*
 * Content-type callback for the tab list that indexes the tabs, then always returns null.
 */
package com.example.bilitv.feature.category

class CategoryTabContentType(
    private val items: List<PgcTab>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
