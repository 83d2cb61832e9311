package com.example.bilitv.core.model

/**
 * One choice of a filter dimension: value is what the query sends, label what the screen shows.
 */
data class PgcFilterChoice(
    val value: String,
    val label: String
)
