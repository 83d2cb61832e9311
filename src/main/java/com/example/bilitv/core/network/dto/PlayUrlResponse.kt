/*
 * Serializable reply envelope, where absent keys decode to zero, empty text or null data.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class PlayUrlResponse(
    val code: Int = 0,
    val message: String = "",
    val data: PlayUrlData? = null
)
