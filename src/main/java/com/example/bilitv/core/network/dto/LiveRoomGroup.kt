/*
 * Holds a decoded live-room list; an absent list field becomes null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveRoomGroup(
    val list: List<LiveRoomDto>? = null,
)
