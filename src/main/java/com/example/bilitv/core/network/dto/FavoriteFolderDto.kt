/*
 * Models one favorite folder decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * properties.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent key takes its default (zero or empty), except favState, which stays null.
 */
@Serializable
data class FavoriteFolderDto(
    @SerialName("fav_state") val favState: Int? = null,
    val id: Long = 0,
    @SerialName("media_count") val mediaCount: Int = 0,
    val title: String = "",
    @SerialName("cover") val cover: String = "",
)
