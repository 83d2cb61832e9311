/*
 * Suspending check on the current state: with 10 items, index 11 gives true but 10 gives false.
 */
package com.example.bilitv.feature.category

import androidx.compose.runtime.State

internal class CategoryPageEnd(
    private val state: State<CategoryUiState>,
) {
    suspend operator fun invoke(index: Int): Boolean =
            index >= state.value.items.size + 1
}
