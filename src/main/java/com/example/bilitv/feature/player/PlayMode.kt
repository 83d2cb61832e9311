/*
 * Playback order modes, each carrying a display label string.
 */
package com.example.bilitv.feature.player

enum class PlayMode(val label: String) {
    SEQUENCE("顺序播放"),
    LOOP_SINGLE("单集循环"),
    LOOP_LIST("列表循环")
}
