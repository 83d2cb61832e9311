/*
 * Describes one line option with its own URL, current quality and quality choices, which default
 * to zero and empty.
 */
package com.example.bilitv.core.model

data class LivePlaybackLineOption(
    val id: String,
    val label: String,
    val url: String,
    val currentQuality: Int = 0,
    val qualityOptions: List<LiveQualityOption> = emptyList(),
)
