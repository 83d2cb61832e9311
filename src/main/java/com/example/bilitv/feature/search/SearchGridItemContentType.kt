package com.example.bilitv.feature.search

class SearchGridItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // The item is read, but no content type is assigned.
    override fun invoke(index: Int): Any? {
        // The read still throws when index is outside items.
        items[index]
        return null
    }
}
