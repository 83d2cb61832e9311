package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * archives stays null when the key is absent, which the mapper treats as an error.
 */
@Serializable
data class HomeChannelFeedData(
    val archives: List<HomeChannelArchive>? = null,
)
