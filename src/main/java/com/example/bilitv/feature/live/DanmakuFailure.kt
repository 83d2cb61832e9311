/*
 * Marks danmaku disconnected and clears the shown messages on a stream failure, ignoring
 * cancellation and failures from a room no longer current or while paused.
 */
package com.example.bilitv.feature.live

import java.util.concurrent.CancellationException

internal fun onDanmakuFailure(error: Throwable, roomId: Long, model: LivePlayerViewModel) {
    if (error !is CancellationException &&
        roomId == model.currentRoomId &&
        model.screenResumed
    ) {
        model._uiState.value = model._uiState.value.copy(
            danmakuConnection = LiveDanmakuConnectionState.DISCONNECTED,
            activeDanmaku = emptyList(),
        )
    }
}
