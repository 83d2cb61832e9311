/*
 * Wraps a favorite-folders reply; defaults let missing JSON keys decode, leaving data null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteFoldersResponse(
    val code: Int = 0,
    val message: String = "",
    val data: FavoriteFoldersData? = null,
)
