/*
 * Describes one filterable field with its display label and the choices offered.
 */
package com.example.bilitv.core.model

data class PgcFilterDimension(
    val field: String,
    val label: String,
    val choices: List<PgcFilterChoice>
)
