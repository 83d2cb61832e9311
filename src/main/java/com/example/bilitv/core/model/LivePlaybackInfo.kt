/*
 * Holds a playback URL with its quality and line choices; the lists default to empty, the current
 * quality to zero and the line id to null.
 */
package com.example.bilitv.core.model

data class LivePlaybackInfo(
    val url: String,
    val currentQuality: Int = 0,
    val qualityOptions: List<LiveQualityOption> = emptyList(),
    val lineOptions: List<LivePlaybackLineOption> = emptyList(),
    val currentLineId: String? = null,
)
