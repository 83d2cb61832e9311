/*
 * Closed set of live danmaku events: two connection states with no data, plus a wrapper for each
 * received message.
 */
package com.example.bilitv.core.content

sealed interface LiveDanmakuEvent {
    data object Connecting : LiveDanmakuEvent
    data object Connected : LiveDanmakuEvent
    data class MessageReceived(val message: LiveDanmakuMessage) : LiveDanmakuEvent
}
