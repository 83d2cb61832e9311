/*
 * Records focus on a filter choice in FocusMemoryStore under "filter:" plus the category id,
 * giving each category its own filter section.
 */
package com.example.bilitv.feature.category

import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore

@Suppress("FunctionName")
internal class SaveFilterFocusAction(
    private val focusRoute: String,
    private val categoryId: String,
    private val key: String,
    private val index: Int,
    private val verticalOffset: Int,
) : () -> Unit {
    override fun invoke() {
        FocusMemoryStore.save(
            FocusMemory(
                route = focusRoute,
                sectionId = "filter:$categoryId",
                itemId = key,
                index = index,
                savedAtEpochMs = System.currentTimeMillis(),
                scrollAnchorOffsetPx = verticalOffset,
            ),
        )
    }
}
