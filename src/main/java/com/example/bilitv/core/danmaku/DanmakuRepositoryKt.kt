/*
 * Converts a protobuf DanmakuElem into a DanmakuItem, turning mode 4 into bottom, 5 into top and
 * anything else into scrolling.
 */
@file:JvmName("DanmakuRepositoryKt")

package com.example.bilitv.core.danmaku

import com.example.bilitv.core.danmaku.proto.DanmakuElem

fun DanmakuElem.toDanmakuItem(): DanmakuItem = DanmakuItem(
    id = id,
    text = content,
    timeMs = progress.toLong(),
    mode = when (mode) {
        4 -> DanmakuMode.BOTTOM
        5 -> DanmakuMode.TOP
        else -> DanmakuMode.SCROLL_LEFT
    },
    color = (0xFF000000 or (color.toLong() and 0x00FFFFFF)).toInt(),
    fontSize = fontsize.toFloat(),
    weight = weight.takeIf { it in 1..10 },
)
