package com.example.bilitv.core.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.first

/**
 * Suspends until a requester is registered under key, then focuses it once. It never returns if
 * the key never appears.
 */
suspend fun SnapshotStateMap<String, FocusRequester>.requestFocusWhenAvailable(key: String) {
    snapshotFlow { this[key] }
        .first { it != null }
        ?.requestFocus()
}

/**
 * Scrolls to [anchorIndex] (or [fallbackIndex] when there is no anchor),
 * then, once a frame has laid out, verifies that [targetKey]'s item is
 * actually visible. If it isn't, re-scrolls to [fallbackIndex] so that
 * some real item is composed.
 */
suspend fun LazyListState.restoreFocusScroll(
    anchorIndex: Int?,
    anchorOffsetPx: Int,
    fallbackIndex: Int,
    targetKey: Any? = null
) {
    val total = layoutInfo.totalItemsCount
    // With an empty list, coerceIn(0, -1) below would throw.
    if (total == 0) return
    // The anchor wins over the fallback and is clamped, e.g. anchor 40 with 25 items scrolls to
    // 24.
    val safeIndex = (anchorIndex ?: fallbackIndex).coerceIn(0, total - 1)
    scrollToItem(safeIndex, if (anchorIndex != null) anchorOffsetPx.coerceAtLeast(0) else 0)
    // Waits one frame so visibleItemsInfo reflects the scroll.
    withFrameNanos {}
    if (targetKey != null && layoutInfo.visibleItemsInfo.none { it.key == targetKey }) {
        scrollToItem(fallbackIndex.coerceIn(0, total - 1), 0)
        withFrameNanos {}
    }
}

/**
 * Same steps as the LazyListState version.
 */
suspend fun LazyGridState.restoreFocusScroll(
    anchorIndex: Int?,
    anchorOffsetPx: Int,
    fallbackIndex: Int,
    targetKey: Any? = null
) {
    val total = layoutInfo.totalItemsCount
    if (total == 0) return
    val safeIndex = (anchorIndex ?: fallbackIndex).coerceIn(0, total - 1)
    scrollToItem(safeIndex, if (anchorIndex != null) anchorOffsetPx.coerceAtLeast(0) else 0)
    withFrameNanos {}
    if (targetKey != null && layoutInfo.visibleItemsInfo.none { it.key == targetKey }) {
        scrollToItem(fallbackIndex.coerceIn(0, total - 1), 0)
        withFrameNanos {}
    }
}
