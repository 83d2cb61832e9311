/*
 * Models the live index payload, with the recommended rooms and the grouped room lists both null
 * when their JSON keys are absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The recommended list is decoded by a custom serializer, not the default list serializer.
 */
@Serializable
data class LiveIndexData(
    @SerialName("recommend_room_list")
    @Serializable(with = OptionalLiveRecommendationSerializer::class)
    val recommendRoomList: List<LiveRoomDto>? = null,
    @SerialName("room_list")
    val roomList: List<LiveRoomGroup>? = null
)
