/*
 * Turns taps on the player surface into PlayerViewModel actions. A single tap always toggles the
 * controls. A double tap also toggles them when double-tap seeking is off; otherwise its
 * horizontal position picks seek back, seek forward or play/pause.
 */
package com.example.bilitv.feature.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPlayerTapGestures(
    model: PlayerViewModel,
    uiState: State<PlayerUiState>,
) {
    // Because onDoubleTap is set, a single tap is reported only after the double-tap timeout
    // expires.
    detectTapGestures(
        onTap = { model.dispatch(PlayerAction.ToggleControls) },
        onDoubleTap = { offset -> handlePlayerTap(model, this, uiState, offset) },
    )
}

private fun handlePlayerTap(
    model: PlayerViewModel,
    scope: PointerInputScope,
    state: State<PlayerUiState>,
    offset: Offset,
) {
    // The setting is read at the moment of the tap, so a change applies without restarting the
    // gesture detector.
    if (!state.value.doubleTapToSeekEnabled) {
        model.dispatch(PlayerAction.ToggleControls)
        return
    }
    // The left and right thirds seek; the middle toggles playback.
    val leftEdge = scope.size.width / 3f
    // Example: width 900 px gives edges 300 and 600. x=100 seeks back, x=700 seeks forward and
    // x=450 toggles playback. A point exactly on an edge falls to the middle case.
    val rightEdge = scope.size.width - leftEdge
    when {
        offset.x < leftEdge -> model.dispatch(PlayerAction.TouchSeek(-1))
        offset.x > rightEdge -> model.dispatch(PlayerAction.TouchSeek(1))
        else -> model.dispatch(PlayerAction.TogglePlayPause)
    }
}
