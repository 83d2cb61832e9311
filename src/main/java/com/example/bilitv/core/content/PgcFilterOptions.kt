/*
 * Filter settings: order and sort default to 0, and values to an empty map.
 */
package com.example.bilitv.core.content

data class PgcFilterOptions(
    val order: Int = 0,
    val sort: Int = 0,
    val values: Map<String, String> = emptyMap(),
)
