package com.example.bilitv.core.danmaku

/**
 * One live danmaku server that passed LiveDanmakuEndpointPolicy.
 */
internal data class LiveDanmakuSocketEndpoint(
    val host: String,
    val port: Int,
) {
    val webSocketUrl: String
        get() = "wss://$host:$port/sub"
}
