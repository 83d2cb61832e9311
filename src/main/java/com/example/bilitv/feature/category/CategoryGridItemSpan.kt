/*
 * Adapts a span function that takes the card to the lazy grid's (scope, index) span callback by
 * looking up the card at that index.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.bilitv.core.model.VideoCard

class CategoryGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, VideoCard) -> GridItemSpan,
    private val items: List<VideoCard>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Indexing throws when the index is outside items, so the list must match the grid's item
     * count.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
