/*
 * Describes a season payload decoded with kotlinx.serialization; since every property has a
 * default, JSON missing any key still decodes.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys season_id and new_ep map to the properties seasonId and newEpisode; a missing episodes
 * list becomes empty, while the other optional sections stay null.
 */
@Serializable
data class PgcSeasonResult(
    @SerialName("season_id") val seasonId: Long = 0,
    val title: String = "",
    val cover: String = "",
    val episodes: List<PgcEpisodeDto> = emptyList(),
    val evaluate: String? = null,
    val areas: List<PgcSeasonAreaDto>? = null,
    val styles: List<String>? = null,
    val publish: PgcSeasonPublishDto? = null,
    val rating: PgcSeasonRatingDto? = null,
    @SerialName("new_ep") val newEpisode: PgcSeasonUpdateDto? = null,
    val actors: String? = null,
    val staff: String? = null
)
