/*
 * Decodes one video entry from JSON, and every field has a default, so absent keys still decode.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The play field stays a raw JsonElement, so it accepts any JSON value shape.
 */
@Serializable
data class SpaceArcItem(
    val bvid: String = "",
    val title: String = "",
    val pic: String = "",
    val author: String = "",
    val duration: Long = 0,
    val pubdate: Long = 0,
    val aid: Long = 0,
    val play: JsonElement? = null,
    val created: Long = 0,
    val length: String = "",
)
