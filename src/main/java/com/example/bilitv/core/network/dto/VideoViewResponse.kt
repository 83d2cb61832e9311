/*
 * Serializable response envelope whose message and data get defaults when absent, so data may be
 * null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VideoViewResponse(
    val code: Int,
    val message: String = "",
    val data: VideoViewData? = null,
)
