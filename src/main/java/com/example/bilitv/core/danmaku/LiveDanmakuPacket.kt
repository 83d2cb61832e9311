/*
 * One live danmaku packet: protocol version, operation code and raw body.
 */
package com.example.bilitv.core.danmaku

data class LiveDanmakuPacket(
    val protocolVersion: Int,
    val operation: Int,
    val body: ByteArray,
)
