/*
 * Models a season record decoded by kotlinx.serialization, with its optional list of sections.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults fill absent JSON fields, so episodeCount and sections stay null unless sent.
 */
@Serializable
data class UgcSeasonDto(
    val id: Long = 0,
    val title: String = "",
    val mid: Long = 0,
    @SerialName("ep_count")
    val episodeCount: Int? = null,
    val sections: List<UgcSeasonSectionDto>? = null
)
