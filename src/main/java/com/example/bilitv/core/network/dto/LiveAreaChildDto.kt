/*
 * Holds one child live area decoded from JSON, with its ids kept as raw JSON values.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * JsonElement ids accept numbers or strings, and missing keys default to JsonNull or an empty
 * name.
 */
@Serializable
data class LiveAreaChildDto(
    val id: JsonElement = JsonNull,
    @SerialName("parent_id") val parentId: JsonElement = JsonNull,
    val name: String = ""
)
