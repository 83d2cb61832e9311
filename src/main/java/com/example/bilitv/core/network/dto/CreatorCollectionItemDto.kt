package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One season or series of a creator; entries without meta are skipped.
 */
@Serializable
data class CreatorCollectionItemDto(
    val meta: CreatorCollectionMetaDto? = null,
)
