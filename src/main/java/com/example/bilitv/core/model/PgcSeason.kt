/*
 * Holds one season's details and its episode list as a serializable value, where only the id,
 * title, cover and episodes have no defaults.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding; a null rating means no rating rather than zero.
 */
@Serializable
data class PgcSeason(
    val seasonId: Long,
    val title: String,
    val coverUrl: String,
    val episodes: List<PgcEpisode>,
    val synopsis: String = "",
    val areas: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val publishTime: String = "",
    val updateSummary: String = "",
    val ratingScore: Double? = null,
    val ratingCount: Long? = null,
    val actors: String = "",
    val staff: String = "",
)
