/*
 * Carries view and duration counts, each null when absent from decoded JSON.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcIndexStatDto(
    val view: Long? = null,
    val duration: Long? = null
)
