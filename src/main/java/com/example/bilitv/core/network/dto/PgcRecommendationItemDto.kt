/*
 * Holds one recommendation card decoded from JSON by kotlinx.serialization, mapping snake_case
 * keys to properties; every field has a default, so missing keys do not fail decoding.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * subItems reuses this same type, so a card can nest child cards to any depth.
 */
@Serializable
data class PgcRecommendationItemDto(
    @SerialName("season_id")
    val seasonId: Long = 0,
    @SerialName("episode_id")
    val episodeId: Long? = null,
    @SerialName("season_type")
    val seasonType: Int? = null,
    @SerialName("rank_id")
    val rankId: Long = 0,
    @SerialName("card_style")
    val cardStyle: String = "",
    @SerialName("sub_items")
    val subItems: List<PgcRecommendationItemDto>? = null,
    @SerialName("sub_title")
    val subTitle: String = "",
    val title: String = "",
    val cover: String = "",
    val stat: PgcIndexStatDto? = null
)
