/*
 * Plain enum of four values; none carries any data.
 */
package com.example.bilitv.core.model

/** 应用主题；SYSTEM 跟随系统深色模式 */
enum class ThemeMode {
    DARK,
    LIGHT,
    CLASSIC,
    SYSTEM
}
