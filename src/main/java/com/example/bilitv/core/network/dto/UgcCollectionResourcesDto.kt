/*
 * Maps the snake_case JSON keys media_list, total_count and has_more onto nullable fields, each
 * null when its key is missing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UgcCollectionResourcesDto(
    @SerialName("media_list") val mediaList: List<UgcCollectionResourceDto>? = null,
    @SerialName("total_count") val totalCount: Int? = null,
    @SerialName("has_more") val hasMore: Boolean? = null
)
