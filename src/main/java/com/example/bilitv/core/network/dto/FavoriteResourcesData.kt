/*
 * One page of favorite media plus has_more; missing JSON fields default to empty or false.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteResourcesData(
    val medias: List<FavoriteMediaDto> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false
)
