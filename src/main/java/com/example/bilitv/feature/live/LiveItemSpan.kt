/*
 * Adapts a span function that takes scope, index and room into the two-argument form a lazy grid
 * calls. On each call it fetches the room from items by index, so an index past the list end
 * throws.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.model.LiveRoom

private class LiveItemSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, LiveRoom) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<LiveRoom>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int) = span(scope, index, items[index])
}
