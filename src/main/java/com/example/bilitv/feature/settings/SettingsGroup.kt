/*
 * Fixed list of settings sections, each paired with its Chinese display label.
 */
package com.example.bilitv.feature.settings

enum class SettingsGroup(val label: String) {
    GENERAL("通用"),
    PLAY("播放"),
    LIVE("直播"),
    CONTROL("操控"),
    DANMAKU("弹幕"),
    SUBTITLE("字幕"),
    ACCOUNT("账号"),
    STORAGE("存储"),
    ABOUT("关于"),
}
