package com.example.bilitv.core.model

/** 视频卡片点击后的打开方式 */
enum class VideoCardOpenMode(val label: String) {
    /** 打开详情页 */
    DETAIL("详情页"),

    /** 跳过详情页，直接进入播放器 */
    DIRECT_PLAY("直接播放")
}
