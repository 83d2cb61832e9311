/*
 * Supplies one lazy-list entry: a button that navigates to a route fixed at construction. Its
 * label is picked by collection.isComplete, so a complete and an incomplete collection show
 * different text.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.bilitv.core.model.VideoCollection

internal class CollectionActionItem(
    private val collection: VideoCollection,
    private val navigateWithFocus: (String) -> Unit,
    private val route: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        ActionButton(
            if (collection.isComplete) "从当前稿件连播" else "加载完整合集并连播",
            checked = false,
            onClick = { navigateWithFocus(route) }
        )
    }
}
