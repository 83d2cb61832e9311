/*
 * Maps a list index to the content type of the keyword stored there.
 */
package com.example.bilitv.feature.search

class SearchKeywordContentType(
    private val contentType: ((String?) -> Any?),
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
