/*
 * Queue item pairing an id and index with a title and optional summary.
 */
package com.example.bilitv.feature.player

data class TvPlayerQueueEntry(
    val id: String,
    val index: Int,
    val title: String,
    val summary: String = ""
)
