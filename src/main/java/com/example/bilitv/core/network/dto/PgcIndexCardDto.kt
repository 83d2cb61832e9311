/*
 * Models one PGC index card decoded from JSON, with snake_case keys mapped to properties.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent keys decode to 0, empty strings or null.
 */
@Serializable
data class PgcIndexCardDto(
    @SerialName("season_id")
    val seasonId: Long = 0,
    @SerialName("season_type")
    val seasonType: Int? = null,
    val title: String = "",
    val cover: String = "",
    @SerialName("index_show")
    val indexShow: String = "",
    @SerialName("first_ep")
    val firstEpisode: PgcIndexEpisodeDto? = null,
    val stat: PgcIndexStatDto? = null,
)
