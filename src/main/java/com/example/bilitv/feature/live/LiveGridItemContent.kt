/*
 * Renders one cell of the live room grid. It looks up the room at the index and keeps a
 * FocusRequester per route and room id. A disposable effect registers that requester in the shared
 * requesters map. Focus changes and clicks go to helper factories, which get the room, index,
 * route and grid state.
 */
package com.example.bilitv.feature.live

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.example.bilitv.core.model.LiveRoom

private class LiveGridItemContent(
    private val items: List<LiveRoom>,
    private val route: String,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val grid: LazyGridState,
    private val viewModel: LiveViewModel,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, i: Int) {
        val room = items[i]
        val s = "room:${room.roomId}"
        // Keyed on route and room id, so recomposition reuses the requester and a cell showing
        // another room gets a new one.
        val requester = remember(route, s) { FocusRequester() }
        DisposableEffect(route, s, requester) { liveRequesterEffect(requesters, s, requester) }
        LiveRoomCard(room, Modifier.focusRequester(requester).onFocusChanged(liveFocusChange(route, room, i, grid)), liveOpenRoom(viewModel, room, onNavigate, route, i, grid))
    }
}
