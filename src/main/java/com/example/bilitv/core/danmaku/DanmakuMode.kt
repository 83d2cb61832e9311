package com.example.bilitv.core.danmaku

/**
 * How a danmaku comment moves or is anchored on screen.
 */
enum class DanmakuMode {
    SCROLL_RIGHT,
    SCROLL_LEFT,
    TOP,
    BOTTOM,
}
