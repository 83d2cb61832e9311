/*
 * Binds a header composable to a fixed list state and route, so it can be drawn as a list item.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

private class CommentsListHeaderItem(
    private val header: @Composable (LazyListState, String) -> Unit,
    private val listState: LazyListState,
    private val route: String
) {
    /**
     * The item scope is ignored. Only the stored list state and route reach the header.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope) = header(listState, route)
}
