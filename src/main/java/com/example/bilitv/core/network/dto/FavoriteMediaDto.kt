/*
 * Describes one favorited media item; every property has a default, so each JSON key may be
 * absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteMediaDto(
    val id: Long = 0,
    val bvid: String = "",
    val title: String = "",
    val cover: String = "",
    val upper: ApiOwner? = null,
    val duration: Long = 0,
    val pubtime: Long? = null,
    val type: Int? = null,
)
