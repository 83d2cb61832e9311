/*
 * Declares a serializable data class that kotlinx.serialization fills from JSON.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty strings, zero, an empty list or
 * null; JSON keys desc and ugc_season map to description and ugcSeason.
 */
@Serializable
data class VideoViewData(
    val bvid: String = "",
    val aid: Long = 0,
    val title: String = "",
    @SerialName("desc") val description: String = "",
    val owner: ApiOwner? = null,
    val stat: ApiStat? = null,
    val duration: Long = 0,
    val pubdate: Long = 0,
    val pic: String = "",
    val pages: List<ApiVideoPage> = emptyList(),
    val rights: ApiRights? = null,
    @SerialName("ugc_season") val ugcSeason: UgcSeasonDto? = null
)
