package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * A missing episodes key stays null, which marks the collection as incomplete.
 */
@Serializable
data class UgcSeasonSectionDto(
    val episodes: List<UgcSeasonEpisodeDto>? = null,
)
