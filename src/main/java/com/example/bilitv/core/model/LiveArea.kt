/*
 * Pairs a numeric id and name with its sub-areas, which default to an empty list.
 */
package com.example.bilitv.core.model

data class LiveArea(
    val id: Int,
    val name: String,
    val subAreas: List<LiveSubArea> = emptyList(),
)
