/*
 * Reads the JSON key playurl_info into playUrlInfo, which is null when the key is absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveRoomPlayInfoData(
    @SerialName("playurl_info")
    val playUrlInfo: LivePlayUrlInfo? = null
)
