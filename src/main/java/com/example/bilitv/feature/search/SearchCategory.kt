/*
 * Pairs each search category with the type string sent to the search API and its display label.
 */
package com.example.bilitv.feature.search

enum class SearchCategory(val apiType: String, val label: String) {
    VIDEO("video", "视频"),
    BANGUMI("media_bangumi", "番剧"),
    FILM("media_ft", "影视"),
    CREATOR("bili_user", "UP 主"),
    LIVE_ROOM("live_room", "直播间"),
    LIVE_USER("live_user", "主播")
}
