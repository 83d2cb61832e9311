/*
 * Response envelope whose data stays null when the JSON omits it.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteResourcesResponse(
    val code: Int = 0,
    val message: String = "",
    val data: FavoriteResourcesData? = null
)
