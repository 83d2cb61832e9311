/*
 * Holds one live room entry from a paged list response, decoded with kotlinx.serialization. Every
 * field is nullable and defaults to null, so a JSON key that is absent decodes to null instead of
 * failing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LivePagedRoomDto(
    val roomid: Long? = null,
    val title: String? = null,
    val uname: String? = null,
    val cover: String? = null,
    @SerialName("user_cover") val userCover: String? = null,
    @SerialName("system_cover") val systemCover: String? = null,
    val keyframe: String? = null,
    val online: Long? = null,
    @SerialName("parent_id") val parentId: Int? = null,
    @SerialName("area_id") val areaId: Int? = null,
    @SerialName("area_v2_parent_id") val parentAreaV2Id: Int? = null,
    @SerialName("area_v2_id") val areaV2Id: Int? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("area_name") val areaName: String? = null,
    @SerialName("area_v2_parent_name") val parentAreaV2Name: String? = null,
    @SerialName("area_v2_name") val areaV2Name: String? = null
)
