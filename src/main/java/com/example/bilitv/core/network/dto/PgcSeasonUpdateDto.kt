/*
 * Holds a PGC season update's description, decoded with kotlinx.serialization.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * A missing desc field decodes to an empty string.
 */
@Serializable
data class PgcSeasonUpdateDto(
    val desc: String = ""
)
