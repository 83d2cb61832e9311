/*
 * Preset navigation orders, each pairing a display label with the same six item ids in a different
 * sequence.
 */
package com.example.bilitv.core.model

/**
 * search stays last in every preset.
 */
enum class NavigationOrder(val label: String, val itemIds: List<String>) {
    DEFAULT("默认", listOf("home", "video", "live", "dynamic", "mine", "search")),
    VIDEO_FIRST("影视优先", listOf("video", "home", "live", "dynamic", "mine", "search")),
    PERSONAL_FIRST("个人优先", listOf("mine", "dynamic", "home", "video", "live", "search"))
}
