package com.example.bilitv.core.subtitle

import kotlinx.serialization.Serializable

/**
 * BCC 字幕格式
 */
@Serializable
data class BccSubtitle(
    val font_size: Double = 0.4,
    val font_color: String = "#FFFFFF",
    val background_alpha: Double = 0.5,
    val background_color: String = "#9C27B0",
    val Stroke: String = "none",
    val type: String = "",
    val lang: String = "",
    val version: String = "1.0.0",
    val body: List<BccCue> = emptyList()
)
