/*
 * One subtitle cue, timed in microseconds, with a sort tie-break order.
 */
package com.example.bilitv.core.subtitle

data class SubtitleCue(
    val startUs: Long,
    val endUs: Long,
    val text: String,
    val location: Int?,
    val originalOrder: Int
)
