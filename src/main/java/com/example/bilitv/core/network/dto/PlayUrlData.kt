package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Playurl payload, shared by the UGC `data` and the PGC `result`. Absent lists decode as empty and
 * an absent dash block stays null.
 */
@Serializable
data class PlayUrlData(
    val quality: Int = 0,
    val timelength: Long = 0,
    @SerialName("accept_quality") val acceptQuality: List<Int> = emptyList(),
    @SerialName("accept_description") val acceptDescription: List<String> = emptyList(),
    @SerialName("support_formats") val supportFormats: List<PlayUrlFormatDto> = emptyList(),
    val dash: DashData? = null,
    val durl: List<PlayUrlDurlDto> = emptyList(),
)

/**
 * One entry of support_formats; codecs is null when the server leaves it out.
 */
@Serializable
data class PlayUrlFormatDto(
    val quality: Int = 0,
    @SerialName("new_description") val newDescription: String = "",
    @SerialName("display_desc") val displayDesc: String = "",
    val codecs: List<String>? = null,
)

/**
 * One durl segment: length in milliseconds, size in bytes.
 */
@Serializable
data class PlayUrlDurlDto(
    val order: Int = 0,
    val length: Long = 0,
    val size: Long = 0,
    val url: String = "",
    @SerialName("backup_url") val backupUrl: List<String>? = null,
)
