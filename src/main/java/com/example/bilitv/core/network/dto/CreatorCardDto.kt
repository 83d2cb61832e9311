/*
 * Models a creator's profile; mid is kept as a raw JsonElement, so any JSON value there parses.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CreatorCardDto(
    val mid: JsonElement? = null,
    val name: String = "",
    val face: String = "",
    val sign: String = "",
    val fans: Long? = null,
)
