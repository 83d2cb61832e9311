/*
 * Holds one decoded page of index cards; each field defaults to null, so absent JSON keys decode
 * without error.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PgcIndexData(
    val list: List<PgcIndexCardDto>? = null,
    @SerialName("has_next") val hasNext: JsonElement? = null,
    val num: Int? = null,
    val size: Int? = null,
    val total: Long? = null,
)
