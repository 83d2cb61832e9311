/*
 * Danmu connection data: a token plus host_list entries, each decoded as LiveDanmuHostDto; missing
 * keys use defaults.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LiveDanmuInfoData(
    val token: String = "",
    @SerialName("host_list")
    val hostList: List<LiveDanmuHostDto> = emptyList(),
)
