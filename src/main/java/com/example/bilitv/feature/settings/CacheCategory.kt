/*
 * Cache categories a cleanup can target, each with a display label.
 */
package com.example.bilitv.feature.settings

enum class CacheCategory(val label: String) {
    IMAGE("图片"),
    SUBTITLE("字幕"),
    MEDIA("媒体"),
    ALL("全部")
}
