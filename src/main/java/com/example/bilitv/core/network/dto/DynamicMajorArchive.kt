/*
 * Decodes an archive entry from JSON with kotlinx.serialization, with its play data nested in
 * DynamicMajorStat.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the JSON decode without error.
 */
@Serializable
data class DynamicMajorArchive(
    val bvid: String = "",
    val title: String = "",
    val cover: String = "",
    @SerialName("duration_text") val durationText: String = "",
    val stat: DynamicMajorStat? = null,
    val pubdate: Long = 0,
)
