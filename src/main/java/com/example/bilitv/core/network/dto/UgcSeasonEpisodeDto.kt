/*
 * Holds one season episode entry decoded by kotlinx.serialization, with every property defaulted
 * so that missing keys still decode.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only season_id is renamed; arc, page and pages stay null when absent.
 */
@Serializable
data class UgcSeasonEpisodeDto(
    val id: Long = 0L,
    val aid: Long = 0L,
    val bvid: String = "",
    val cid: Long = 0L,
    val title: String = "",
    @SerialName("season_id")
    val seasonId: Long = 0L,
    val arc: UgcSeasonArchiveDto? = null,
    val page: ApiVideoPage? = null,
    val pages: List<ApiVideoPage>? = null
)
