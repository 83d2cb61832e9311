/*
 * Pushes live danmaku events into the view model's UI state, updating the connection state or
 * appending messages, but only while the room is current and the screen is resumed.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.content.LiveDanmakuEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DanmakuEventCollector(
    private val roomId: Long,
    private val model: LivePlayerViewModel,
) : FlowCollector<LiveDanmakuEvent> {
    override suspend fun emit(event: LiveDanmakuEvent) {
        // Events from a room the model has since left, or that arrive while the screen is paused,
        // are dropped rather than queued.
        if (roomId == model.currentRoomId && model.screenResumed) {
            when (event) {
                LiveDanmakuEvent.Connecting ->
                    model._uiState.value = model._uiState.value.copy(danmakuConnection = LiveDanmakuConnectionState.CONNECTING)
                LiveDanmakuEvent.Connected ->
                    model._uiState.value = model._uiState.value.copy(danmakuConnection = LiveDanmakuConnectionState.CONNECTED)
                is LiveDanmakuEvent.MessageReceived ->
                    model.appendDanmaku(event.message.id, event.message.text)
            }
        }
    }
}
