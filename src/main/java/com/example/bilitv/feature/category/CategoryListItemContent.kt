/*
 * Draws one row of the category list as a CategoryChoice with id "category:<id>". The row is
 * selected when its id equals the state's selectedCategory. Focus on the row saves its position
 * through SaveCategoryFocusAction with the list state. Confirming the row sends the selection
 * through SelectCategoryAction to the view model. Both action objects are remembered against their
 * inputs.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class CategoryListItemContent(
    private val items: List<CategoryInfo>,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val focusRoute: String,
    private val categoryList: LazyListState,
    private val viewModel: CategoryViewModel,
    private val state: State<CategoryUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
val item = items[index]
                        // Reading state.value here makes the row recompose when the selected
                        // category changes.
                        CategoryChoice(
                            label = item.name,
                            selected = item.id == state.value.selectedCategory,
                            id = "category:${item.id}",
                            requesters = requesters,
                            onFocused = remember(focusRoute, item, index, categoryList) {
                                SaveCategoryFocusAction(focusRoute, item, index, categoryList)
                            },
                            onClick = remember(viewModel, item) {
                                SelectCategoryAction(viewModel, item)
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
    }
}
