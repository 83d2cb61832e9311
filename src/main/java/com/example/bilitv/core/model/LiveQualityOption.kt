/*
 * Pairs an integer qn with a label; playback info and line options hold lists of these.
 */
package com.example.bilitv.core.model

data class LiveQualityOption(
    val qn: Int,
    val label: String,
)
