/*
 * Builds a focus listener that saves the room, its index and the grid state each time a live room
 * card gains focus.
 */
package com.example.bilitv.feature.live

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusState

import com.example.bilitv.core.model.LiveRoom

private class LiveScreenSaveOnFocus(
    private val route: String,
    private val room: LiveRoom,
    private val index: Int,
    private val grid: LazyGridState,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus is ignored; only gaining focus calls saveRoom.
        if (state.isFocused) saveRoom(route, room, index, grid)
    }
}

internal fun liveFocusChange(route: String, room: LiveRoom, index: Int, grid: LazyGridState): (FocusState) -> Unit =
    LiveScreenSaveOnFocus(route, room, index, grid)
