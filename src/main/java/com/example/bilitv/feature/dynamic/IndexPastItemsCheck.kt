/*
 * Reports whether an index lies past the items plus one extra slot, such as index 11 and up for 10
 * items.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.runtime.State

private class IndexPastItemsCheck(
    private val uiState: State<DynamicUiState>,
) : suspend (Int) -> Boolean {
    override suspend fun invoke(index: Int): Boolean =
        index >= uiState.value.items.size + 1
}
