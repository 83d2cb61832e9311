/*
 * Waits through a snapshot flow until a room with the target id is among the grid's visible items
 * and has a registered focus requester, then returns that requester.
 */
package com.example.bilitv.feature.live

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Suspends until the target room is laid out in the grid, then yields its focus requester.
private class RequesterLookup(
    private val grid: LazyGridState,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val target: Long,
) : suspend (CoroutineScope) -> FocusRequester? {
override suspend fun invoke(scope: CoroutineScope): FocusRequester? =
    snapshotFlow { visibleRequester(grid, requesters, target) }.first { it != null }

private fun visibleRequester(
    state: LazyGridState,
    map: SnapshotStateMap<String, FocusRequester>,
    targetId: Long,
): FocusRequester? {
    // Visible item keys are compared with the Long id, while requesters are stored under a string
    // key with a "room:" prefix. A null result keeps first waiting.
    if (state.layoutInfo.visibleItemsInfo.none { it.key == targetId }) return null
    return map["room:$targetId"]
}
}
