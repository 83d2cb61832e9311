package com.example.bilitv.core.model

/** 界面字号；scale 乘到系统 fontScale 上 */
enum class UiTextSize(val scale: Float) {
    SMALL(0.85f),
    STANDARD(1.0f),
    LARGE(1.15f),
    EXTRA_LARGE(1.3f)
}
