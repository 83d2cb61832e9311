/*
 * One danmu server host and port, with JSON key wss_port read into wssPort; defaults fill missing
 * keys.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LiveDanmuHostDto(
    val host: String = "",
    @SerialName("wss_port")
    val wssPort: Int = 0,
)
