/*
 * Holds one decoded search result, with fields for videos, seasons, users and live rooms merged
 * into one flat shape. Every property has a default, so a JSON object that lacks any of these keys
 * still decodes.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * The counts fans, videos and attentions, and liveStatus, default to -1 rather than 0, so an
 * absent key can be told apart from a real zero. The keys roomid and room_id fill separate
 * properties. isLive stays a raw JsonElement, so its JSON type is not fixed here.
 */
@Serializable
data class SearchResultItem(
    val type: String = "",
    val bvid: String = "",
    val title: String = "",
    val pic: String = "",
    val description: String = "",
    val play: Long = 0,
    val author: String = "",
    val duration: String = "",
    val pubdate: Long = 0,
    @SerialName("season_id") val seasonId: Long = 0,
    @SerialName("media_id") val mediaId: Long = 0,
    val cover: String = "",
    val desc: String = "",
    val pubtime: Long = 0,
    @SerialName("season_type_name") val seasonTypeName: String = "",
    val mid: Long = 0,
    val uid: Long = 0,
    val uname: String = "",
    val upic: String = "",
    val face: String = "",
    val sign: String = "",
    val usign: String = "",
    val fans: Long = -1,
    val videos: Long = -1,
    val attentions: Long = -1,
    val uface: String = "",
    @SerialName("roomid") val roomId: Long = 0,
    @SerialName("room_id") val roomIdSnakeCase: Long = 0,
    @SerialName("live_status") val liveStatus: Int = -1,
    @SerialName("is_live") val isLive: JsonElement = JsonNull,
    val online: Long = 0,
    val user_cover: String = "",
    val area_name: String = "",
    @SerialName("cate_name") val categoryName: String = "",
    @SerialName("area_v2_name") val areaV2Name: String = "",
    @SerialName("parent_area_name") val parentAreaName: String = "",
)
