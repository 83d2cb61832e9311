/*
 * Holds an optional score and count, each null when absent, so a missing rating differs from zero.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcSeasonRatingDto(val score: Double? = null, val count: Long? = null)
