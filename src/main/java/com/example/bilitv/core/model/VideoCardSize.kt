/*
 * Three card size presets, each giving a label, a minimum column width in dp, a content scale and
 * padding in dp.
 */
package com.example.bilitv.core.model

/** 视频卡片尺寸 */
enum class VideoCardSize(
    val label: String,
    val minColumnWidthDp: Int,
    val contentScale: Float,
    val paddingDp: Int
) {
    COMPACT("紧凑", 145, 0.92f, 6),
    STANDARD("标准", 185, 1.0f, 8),
    LARGE("大", 245, 1.08f, 10)
}
