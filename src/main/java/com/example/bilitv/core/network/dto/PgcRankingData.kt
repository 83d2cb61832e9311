/*
 * Serializable wrapper for a nullable list of PgcRankingItemDto, which stays null when the field
 * is absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcRankingData(
    val list: List<PgcRankingItemDto>? = null
)
