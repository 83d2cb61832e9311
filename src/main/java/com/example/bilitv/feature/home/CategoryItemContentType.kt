/*
 * Gives the lazy list the content type of the category at a given index.
 */
package com.example.bilitv.feature.home

private class CategoryItemContentType(
    private val contentType: (HomeCategory) -> Any?,
    private val items: List<HomeCategory>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
