/*
 * Decodes a play-info reply; an omitted code becomes 0 and omitted data becomes null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveRoomPlayInfoResponse(
    val code: Int = 0,
    val message: String = "",
    val data: LiveRoomPlayInfoData? = null
)
