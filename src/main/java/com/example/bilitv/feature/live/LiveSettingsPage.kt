/*
 * Enumerates the live settings pages, each carrying the title text displayed for that page; rows
 * link to them through target.
 */
package com.example.bilitv.feature.live

internal enum class LiveSettingsPage(val title: String) {
    ROOT("直播设置"),
    QUALITY("房间画质"),
    LINE("房间线路"),
    RATIO("当前直播比例"),
    DEFAULTS("重连与默认偏好"),
    DEFAULT_QUALITY("默认直播画质"),
    DEFAULT_LINE("默认直播线路"),
    DEFAULT_RATIO("默认直播画幅"),
    DANMAKU_AREA("弹幕显示区域"),
    HELP("直播操作说明")
}
