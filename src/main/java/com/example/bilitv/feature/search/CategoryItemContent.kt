/*
 * Draws one category chip for a lazy list row. The chip is marked selected when its item equals
 * the category in the current UI state.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class CategoryItemContent(
    private val items: List<Any?>,
    private val viewModel: SearchViewModel,
    private val uiState: State<SearchUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if this index holds anything other than a SearchCategory.
        val item = items[index] as SearchCategory
        val label = item.label
        
            val selected = uiState.value.category == item
        
            // Remembered per view model and item, so recomposition reuses one click action.
            val onClick = remember(viewModel, item) { SelectCategoryAction(viewModel, item) }
        
        SearchOrderChip(label = label, selected = selected, onClick = onClick)
    }
}
