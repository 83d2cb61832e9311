/*
 * Preference reset scopes, each with a Chinese display label; ALL's label means all device
 * settings.
 */
package com.example.bilitv.core.model

enum class PreferenceResetScope(val label: String) {
    ALL("全部设备设置"),
    GENERAL("通用"),
    PLAYBACK("播放"),
    LIVE("直播"),
    CONTROL("操控"),
    DANMAKU("弹幕"),
    SUBTITLE("字幕"),
    STORAGE("存储")
}
