/*
 * Bundles a collection's archive list, metadata and paging decoded from JSON; any part that is
 * missing stays null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreatorCollectionVideosData(
    val archives: List<CreatorCollectionArchiveDto>? = null,
    val meta: CreatorCollectionMetaDto? = null,
    val page: CreatorCollectionPageDto? = null,
)
