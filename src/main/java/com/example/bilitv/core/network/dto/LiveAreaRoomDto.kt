package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a room missing any key still decodes, with empty strings or zero
 * instead of a missing-field error.
 */
@Serializable
data class LiveAreaRoomDto(
    val roomid: Long = 0L,
    val title: String = "",
    val uname: String = "",
    val cover: String = "",
    @SerialName("user_cover") val userCover: String = "",
    val keyframe: String = "",
    val online: Long = 0L,
    /** Subcategory name (`area_name`). */
    @SerialName("area_name") val areaName: String = "",
    /** Parent category name (`parent_name`). */
    @SerialName("parent_name") val parentName: String = "",
    /** V2 subcategory name (`area_v2_name`). */
    @SerialName("area_v2_name") val areaV2Name: String = "",
    /** V2 parent category name (`area_v2_parent_name`). */
    @SerialName("area_v2_parent_name") val areaV2ParentName: String = "",
)
