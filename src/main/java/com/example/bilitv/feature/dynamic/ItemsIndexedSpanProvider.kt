/*
 * Turns a span function that takes scope, index and item into the scope-and-index form, looking up
 * the item in this list by index.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun <T> List<T>.itemsIndexedSpanProvider(
    span: (LazyGridItemSpanScope, Int, T) -> GridItemSpan
): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index -> span(scope, index, this[index]) }
