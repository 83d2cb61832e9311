/*
 * Dispose result that saves the grid's first visible index and offset for its route and section
 * when the effect leaves composition.
 */
package com.example.bilitv.feature.mine

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult

internal class MineViewportDisposable(
    private val focusRoute: String,
    private val sectionId: String,
    private val gridState: LazyGridState,
) : DisposableEffectResult {
    override fun dispose() = saveMineViewport(
        route = focusRoute,
        sectionId = sectionId,
        index = gridState.firstVisibleItemIndex,
        offsetPx = gridState.firstVisibleItemScrollOffset,
    )
}
