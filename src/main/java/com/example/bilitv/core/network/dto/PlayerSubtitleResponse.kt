/*
 * Holds a subtitle reply's code, message and data; absent keys fall back to defaults, with data
 * left null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSubtitleResponse(
    val code: Int = 0,
    val message: String = "",
    val data: PlayerSubtitleData? = null
)
