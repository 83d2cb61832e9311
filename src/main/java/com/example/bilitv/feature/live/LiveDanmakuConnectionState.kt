/*
 * Four connection states, where DISABLED is kept apart from DISCONNECTED.
 */
package com.example.bilitv.feature.live

enum class LiveDanmakuConnectionState {
    DISABLED,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
