package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Seasons carry season_id and series carry series_id; the other id stays 0.
 */
@Serializable
data class CreatorCollectionMetaDto(
    val mid: Long = 0,
    @SerialName("season_id") val seasonId: Long = 0,
    @SerialName("series_id") val seriesId: Long = 0,
    val name: String = "",
    val title: String = "",
    val cover: String = "",
    val description: String = "",
    val total: Long? = null,
)
