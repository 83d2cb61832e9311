/*
 * Supplies one lazy-list button with a constant label; a click navigates to the route given at
 * construction, and the item holds no other state.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ViewCollectionItem(
    private val navigateWithFocus: (String) -> Unit,
    private val route: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        ActionButton(
            "查看合集目录",
            checked = false,
            onClick = { navigateWithFocus(route) }
        )
    }
}
