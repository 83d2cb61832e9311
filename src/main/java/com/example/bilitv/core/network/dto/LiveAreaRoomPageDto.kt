/*
 * One decoded page of area live rooms; either field stays null when its key is absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveAreaRoomPageDto(
    val count: Int? = null,
    val list: List<LivePagedRoomDto>? = null,
)
