package com.example.bilitv.core.danmaku

/**
 * One Bilibili danmaku comment.
 */
data class DanmakuItem(
    val id: Long,
    val text: String,
    val timeMs: Long,
    val mode: DanmakuMode,
    val color: Int,
    val fontSize: Float,
    val weight: Int? = null,
)
