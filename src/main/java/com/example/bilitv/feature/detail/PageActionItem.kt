/*
 * Supplies one lazy-list button, labelled with the page number, that navigates to a route fixed at
 * construction.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.bilitv.core.model.VideoPage

internal class PageActionItem(
    private val page: VideoPage,
    private val navigateWithFocus: (String) -> Unit,
    private val route: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // Only the label uses page; the route is not derived from it here.
        ActionButton(
            "从 P${page.page} 连播",
            checked = false,
            onClick = { navigateWithFocus(route) }
        )
    }
}
