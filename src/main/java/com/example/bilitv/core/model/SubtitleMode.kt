/*
 * Plain enum of three values with no fields or behavior.
 */
package com.example.bilitv.core.model

/** 字幕模式：关闭、开启（选定轨道）、自动（按语言偏好挑选） */
enum class SubtitleMode {
    OFF,
    ON,
    AUTO
}
