/*
 * One live danmaku message, carrying an id, a sender username and its text.
 */
package com.example.bilitv.core.content

data class LiveDanmakuMessage(
    val id: Long,
    val username: String,
    val text: String,
)
