/*
 * Favorite status payload; favoured is an Int defaulting to 0 when absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteStatusData(
    val favoured: Int = 0
)
