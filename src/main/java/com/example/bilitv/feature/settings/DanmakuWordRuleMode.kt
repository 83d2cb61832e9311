/*
 * Danmaku word-rule modes: exact match or keyword containment, with titles.
 */
package com.example.bilitv.feature.settings

internal enum class DanmakuWordRuleMode(val title: String, val exact: Boolean) {
    EXACT("精确屏蔽词", true),
    CONTAINS("包含关键词", false)
}
