/*
 * Choices for what happens when playback ends, each carrying the label text shown for it.
 */
package com.example.bilitv.core.model

enum class PlaybackEndAction(val label: String) {
    STAY("停留在结束页"),
    RETURN_TO_DETAIL("返回详情页"),
}
