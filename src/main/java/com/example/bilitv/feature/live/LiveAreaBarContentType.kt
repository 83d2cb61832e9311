/*
 * Maps each index to the content type of the list item at that index.
 */
package com.example.bilitv.feature.live

private class LiveAreaBarContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
