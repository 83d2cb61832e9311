package com.example.bilitv.core.model

/** 界面字号；scale 乘到系统 fontScale 上 */
enum class UiTextSize(val scale: Float) {
    STANDARD(1.0f)
}
