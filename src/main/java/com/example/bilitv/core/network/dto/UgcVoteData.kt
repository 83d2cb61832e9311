package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Recently liked archives; list stays null when the key is absent.
 */
@Serializable
data class UgcVoteData(
    val list: List<WatchLaterItemDto>? = null,
)
