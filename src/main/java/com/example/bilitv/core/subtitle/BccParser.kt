/*
 * Turns a BCC subtitle JSON document into SubtitleCue values in microseconds, keeping only cues
 * with a non-negative start and a positive length, ordered by start time.
 */
package com.example.bilitv.core.subtitle

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class BccParser {
    private val json = Json {
        // JSON keys that the decoded types don't declare are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    fun parse(jsonString: String): List<SubtitleCue> {
        val subtitle = json.decodeFromString<BccSubtitle>(jsonString)
        // The index is taken before filtering, so originalOrder keeps the source position and
        // breaks ties, so two cues that both start at 1.5 s stay in file order; a cue from 2.0 to
        // 2.0 is dropped.
        return subtitle.body
            .mapIndexed { index, cue -> cue.toModel(index) }
            .filter { it.startUs >= 0L && it.endUs > it.startUs }
            .sortedWith(compareBy<SubtitleCue> { it.startUs }.thenBy { it.originalOrder })
    }

    // BCC times are in seconds; cues are kept in microseconds.
    private fun BccCue.toModel(index: Int): SubtitleCue = SubtitleCue(
        startUs = (from * 1_000_000.0).toLong(),
        endUs = (to * 1_000_000.0).toLong(),
        text = content,
        location = location,
        originalOrder = index,
    )
}
