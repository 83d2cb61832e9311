package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * A missing "play" field decodes as 0, not as an error.
 */
@Serializable
data class UgcCollectionResourceCountersDto(
    val play: Long = 0
)
