/*
 * Describes one subtitle entry decoded from JSON with kotlinx.serialization; snake_case keys map
 * through @SerialName onto camelCase properties, and missing keys decode to zero or empty.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerSubtitleItem(
    val id: Long = 0,
    val lan: String = "",
    @SerialName("lan_doc") val lanDoc: String = "",
    @SerialName("ai_type") val aiType: Int = 0,
    @SerialName("subtitle_url") val subtitleUrl: String = ""
)
