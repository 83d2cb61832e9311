/*
 * Builds the click handler for a live room card: it saves the room with its index and grid state,
 * dispatches a RoomClicked action with the room id, and then navigates if a route can be built.
 */
package com.example.bilitv.feature.live

import androidx.compose.foundation.lazy.grid.LazyGridState

import com.example.bilitv.core.model.LiveRoom
import com.example.bilitv.core.ui.liveRoomRoute

private class LiveScreenRoomClick(
    private val route: String,
    private val room: LiveRoom,
    private val index: Int,
    private val grid: LazyGridState,
    private val viewModel: LiveViewModel,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        saveRoom(route, room, index, grid)
        viewModel.dispatch(LiveAction.RoomClicked(room.roomId))
        // Navigation is skipped when liveRoomRoute returns null, but the save and the dispatch
        // above still happen.
        liveRoomRoute(room.roomId, room.title)?.let(onNavigate)
    }
}

internal fun liveOpenRoom(
    viewModel: LiveViewModel,
    room: LiveRoom,
    onNavigate: (String) -> Unit,
    route: String,
    index: Int,
    grid: LazyGridState,
): () -> Unit = LiveScreenRoomClick(route, room, index, grid, viewModel, onNavigate)
