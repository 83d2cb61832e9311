/*
 * Records in FocusMemoryStore that a category in the "category-list" section took focus, keyed by
 * the category id and its index, with the list's scroll position as the anchor.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.lazy.LazyListState
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore

@Suppress("FunctionName")
internal class SaveCategoryFocusAction(
    private val focusRoute: String,
    private val category: CategoryInfo,
    private val index: Int,
    private val categoryList: LazyListState,
) : () -> Unit {
    override fun invoke() {
        FocusMemoryStore.save(
            FocusMemory(
                route = focusRoute,
                sectionId = "category-list",
                itemId = category.id,
                index = index,
                savedAtEpochMs = System.currentTimeMillis(),
                scrollAnchorIndex = categoryList.firstVisibleItemIndex,
                scrollAnchorOffsetPx = categoryList.firstVisibleItemScrollOffset,
            ),
        )
    }
}
