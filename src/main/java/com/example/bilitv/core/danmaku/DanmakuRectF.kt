/*
 * Float rectangle used to describe the area that danmaku must avoid.
 */
package com.example.bilitv.core.danmaku

data class DanmakuRectF(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
