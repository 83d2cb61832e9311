/*
 * Describes one sort order: its numeric value, label and permitted direction values.
 */
package com.example.bilitv.core.model

data class PgcFilterOrder(
    val value: Int,
    val label: String,
    val directions: List<Int>
)
