package com.example.bilitv.feature.dynamic

// Reads the item for the index but supplies no content type
private fun <T> List<T>.itemsIndexedContentTypeProvider(): (Int) -> Any? = { index ->
    this[index]
    null
}
