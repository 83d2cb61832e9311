/*
 * Captures a route, an item key, an index and a list state. It then passes them to
 * saveCommentPosition each time it is invoked, so the save can be used as a plain callback.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyListState

internal class SaveCommentPositionAction(
    private val route: String,
    private val itemKey: String?,
    private val index: Int,
    private val listState: LazyListState
) : () -> Unit {
    override fun invoke() {
        saveCommentPosition(route, itemKey, index, listState)
    }
}
