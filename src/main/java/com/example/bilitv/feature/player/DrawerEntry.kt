/*
 * One drawer row: an id, a label, optional value text, and an applied flag.
 */
package com.example.bilitv.feature.player

internal data class DrawerEntry(
    val id: String,
    val label: String,
    val value: String = "",
    val applied: Boolean = false
)
