/*
 * Live play URL data: qualities read from the g_qn_desc key and stream entries, both empty lists
 * when missing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LivePlayUrl(
    @SerialName("g_qn_desc") val qualityDescriptions: List<LiveQualityDescription> = emptyList(),
    val stream: List<LiveStream> = emptyList()
)
