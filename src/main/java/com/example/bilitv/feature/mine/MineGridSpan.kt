/*
 * Adapts a span function that takes the index and item into the lazy grid's span lambda.
 */
package com.example.bilitv.feature.mine

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MineGridSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> Any,
    private val items: List<*>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The result is cast to GridItemSpan, so a span function that returns any other type throws
     * ClassCastException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index]) as GridItemSpan
}
