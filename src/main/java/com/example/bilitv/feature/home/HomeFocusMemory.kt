package com.example.bilitv.feature.home

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.tvFocusable

/**
 * Saves the entry as the route's focus memory, with the list's first visible item and offset as
 * the scroll anchor. The section title is not stored.
 */
internal fun FocusMemoryStore.rememberList(
    route: String,
    sectionId: String,
    sectionTitle: String,
    itemIndex: Int,
    itemId: String,
    listState: LazyListState,
) {
    save(
        FocusMemory(
            route = route,
            sectionId = sectionId,
            itemId = itemId,
            index = itemIndex,
            savedAtEpochMs = System.currentTimeMillis(),
            scrollAnchorIndex = listState.firstVisibleItemIndex,
            scrollAnchorOffsetPx = listState.firstVisibleItemScrollOffset,
        ),
    )
}

/**
 * tvFocusable that also reports each focus gain. Without an interaction source it keeps its own.
 */
internal fun Modifier.tvFocusable(
    interactionSource: MutableInteractionSource? = null,
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
): Modifier = composed {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    onFocusChanged { if (it.isFocused) onFocused() }.tvFocusable(source, onClick)
}
