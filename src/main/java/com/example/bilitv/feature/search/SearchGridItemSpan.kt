/*
 * Turns a span function of scope, index and item into a scope-and-index form, fetching the item
 * from the captured list.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SearchGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(lazyGridScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(lazyGridScope, index, items[index])
}
