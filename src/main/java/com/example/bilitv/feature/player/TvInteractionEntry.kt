/*
 * Immutable entry holding an id, a label, an optional value and an applied flag.
 */
package com.example.bilitv.feature.player

internal data class TvInteractionEntry(
    val id: String,
    val label: String,
    val value: String = "",
    val applied: Boolean = false
)
