/*
 * Maps each list index to the key of the keyword stored there.
 */
package com.example.bilitv.feature.search

class SearchKeywordKey(
    private val key: ((String) -> Any),
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
