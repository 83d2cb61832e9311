package com.example.bilitv.core.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.example.bilitv.core.model.FocusMemory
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

/** The same wait, with the map passed as the first argument. */
@JvmName("requestFocusWhenAvailableIn")
suspend fun requestFocusWhenAvailable(requesters: SnapshotStateMap<String, FocusRequester>, key: String) =
    requesters.requestFocusWhenAvailable(key)

/**
 * The requester registered under the parts joined with ':' (e.g. "recommend:BV1xx"), remembered
 * per key and put into the map while this composable stays composed.
 */
@Composable
fun SnapshotStateMap<String, FocusRequester>.requesterFor(vararg keyParts: String): FocusRequester {
    val key = keyParts.joinToString(":")
    val requester = remember(key) { FocusRequester() }
    DisposableEffect(this, key, requester) {
        this@requesterFor[key] = requester
        onDispose {
            // A newer composable may have registered its own requester under the same key.
            if (this@requesterFor[key] === requester) this@requesterFor.remove(key)
        }
    }
    return requester
}

/**
 * Marks the element as part of the focus group [sectionId] of [route]: when it gains focus and the
 * route's memory names another group, the memory moves to this group.
 */
fun Modifier.tvFocusGroupMemory(route: String, sectionId: String): Modifier = onFocusChanged { state ->
    if (state.isFocused && FocusMemoryStore.get(route)?.sectionId != sectionId) {
        FocusMemoryStore.save(FocusMemory(route, sectionId, null, null, System.currentTimeMillis()))
    }
}

/**
 * Focuses the element once when it enters composition while the route's memory points at it
 * ([sectionId] and [itemId]).
 */
fun Modifier.restoreTvFocusDefault(
    route: String,
    sectionId: String,
    itemId: String,
    focusRequester: FocusRequester,
): Modifier = composed {
    LaunchedEffect(route, sectionId, itemId) {
        val memory = FocusMemoryStore.get(route)
        if (memory?.sectionId == sectionId && memory.itemId == itemId) {
            withFrameNanos {}
            focusRequester.requestFocus()
        }
    }
    this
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

/** The same steps, with the list state passed as the first argument. */
@JvmName("restoreListFocusScroll")
suspend fun restoreFocusScroll(
    state: LazyListState,
    anchorIndex: Int?,
    anchorOffsetPx: Int,
    fallbackIndex: Int,
    targetKey: Any? = null
) = state.restoreFocusScroll(anchorIndex, anchorOffsetPx, fallbackIndex, targetKey)

/** The grid version, with the grid state passed as the first argument. */
@JvmName("restoreGridFocusScroll")
suspend fun restoreFocusScroll(
    state: LazyGridState,
    anchorIndex: Int?,
    anchorOffsetPx: Int,
    fallbackIndex: Int,
    targetKey: Any? = null
) = state.restoreFocusScroll(anchorIndex, anchorOffsetPx, fallbackIndex, targetKey)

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
