/*
 * Holds one live room record decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties through SerialName.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON decodes to null
 * instead of making decoding fail.
 */
@Serializable
data class LiveRoomDto(
    val roomid: Long? = null,
    val title: String? = null,
    val uname: String? = null,
    val face: String? = null,
    val cover: String? = null,
    @SerialName("user_cover") val userCover: String? = null,
    val keyframe: String? = null,
    val online: Long? = null,
    @SerialName("area_v2_name") val areaV2Name: String? = null,
    @SerialName("area_name") val areaName: String? = null,
    @SerialName("area_v2_parent_name") val areaV2ParentName: String? = null
)
