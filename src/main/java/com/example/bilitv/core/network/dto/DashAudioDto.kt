package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One DASH audio stream; it has no size or frame rate.
 */
@Serializable
data class DashAudioDto(
    val id: Int = 0,
    val mimeType: String = "",
    val codecs: String = "",
    val bandwidth: Long? = null,
    val baseUrl: String = "",
    val backupUrl: List<String>? = null,
)
