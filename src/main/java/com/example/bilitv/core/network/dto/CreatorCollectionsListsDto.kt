/*
 * Groups a page object with two item lists read from seasons_list and series_list; every field
 * defaults to null, so any of them may be missing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatorCollectionsListsDto(
    val page: CreatorCollectionPageDto? = null,
    @SerialName("seasons_list") val seasonsList: List<CreatorCollectionItemDto>? = null,
    @SerialName("series_list") val seriesList: List<CreatorCollectionItemDto>? = null
)
