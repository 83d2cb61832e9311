/*
 * Holds the items_lists JSON object in a nullable field that defaults to null, so a payload
 * without that key still decodes.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatorCollectionsData(
    @SerialName("items_lists") val itemsLists: CreatorCollectionsListsDto? = null
)
