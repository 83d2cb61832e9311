package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Container for PGC recommendation feed. */
@Serializable
data class PgcRecommendationData(
    val items: List<PgcRecommendationItemDto>? = null,
    @SerialName("has_next") val hasNext: kotlinx.serialization.json.JsonElement? = null,
    @SerialName("coursor") val cursor: Long? = null,
)
