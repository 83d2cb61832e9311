/*
 * Adapts a span lambda that also takes the item to the (scope, index) shape a lazy grid expects.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class CreatorGridSpan(
    private val span: LazyGridItemSpanScope.(Int, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the lambda's receiver and the item is looked up as items[index].
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, index, items[index])
}
