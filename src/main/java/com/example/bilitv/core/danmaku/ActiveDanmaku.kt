package com.example.bilitv.core.danmaku

/**
 * A danmaku item currently on screen, with the lane it was placed in.
 */
data class ActiveDanmaku(
    val id: Long,
    val text: String,
    val lane: Int,
    val startTimeMs: Long,
    val durationMs: Long,
    val color: Int,
    val mode: DanmakuMode,
    val fontSize: Float = 0f,
    val weight: Int? = null,
)
