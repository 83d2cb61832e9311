package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One PGC ranking entry; a missing new_ep or stat stays null.
 */
@Serializable
data class PgcRankingItemDto(
    @SerialName("season_id") val seasonId: Long = 0,
    val title: String = "",
    val cover: String = "",
    val stat: PgcRankStat? = null,
    @SerialName("new_ep") val newEpisode: BangumiNewEp? = null,
)

typealias PgcRankItem = PgcRankingItemDto
