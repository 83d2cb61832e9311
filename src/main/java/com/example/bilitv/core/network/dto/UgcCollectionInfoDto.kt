/*
 * Decodes collection info from JSON, reading media_count into mediaCount; each missing key falls
 * back to its default value.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UgcCollectionInfoDto(
    val id: Long = 0L,
    val mid: Long = 0L,
    val title: String = "",
    @SerialName("media_count") val mediaCount: Int? = null,
    val upper: ApiOwner? = null,
)
