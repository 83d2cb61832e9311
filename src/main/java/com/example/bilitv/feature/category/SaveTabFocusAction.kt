/*
 * Records in FocusMemoryStore that a tab in the "pgc-tabs" section took focus, using the tab's
 * name as the item id.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.lazy.LazyListState
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore

@Suppress("FunctionName")
internal class SaveTabFocusAction(
    private val focusRoute: String,
    private val tab: PgcTab,
    private val index: Int,
    private val tabList: LazyListState,
) : () -> Unit {
    override fun invoke() {
        FocusMemoryStore.save(
            FocusMemory(
                route = focusRoute,
                sectionId = "pgc-tabs",
                itemId = tab.name,
                index = index,
                savedAtEpochMs = System.currentTimeMillis(),
                scrollAnchorIndex = tabList.firstVisibleItemIndex,
                scrollAnchorOffsetPx = tabList.firstVisibleItemScrollOffset,
            ),
        )
    }
}
