/*
 * Declares the six Mine tabs, each pairing a type string with a display label.
 */
package com.example.bilitv.feature.mine

enum class MineTab(val type: String, val label: String) {
    History("history", "历史"),
    Favorites("favorites", "收藏"),
    Bangumi("bangumi", "追番"),
    Drama("drama", "追剧"),
    WatchLater("watchlater", "稍后再看"),
    Likes("likes", "最近点赞")
}
