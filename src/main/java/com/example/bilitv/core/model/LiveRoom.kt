/*
 * Serializable model of one live room as shown in lists, with viewer count and area names.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * parentAreaName has a default, so decoding still succeeds when that key is missing.
 */
@Serializable
data class LiveRoom(
    val roomId: Long, // 房间ID
    val title: String, // 标题
    val coverUrl: String, // 封面
    val ownerName: String, // 主播用户名
    val onlineCount: Long, // 在线观众
    val areaName: String, // 分区名称
    val parentAreaName: String = ""
)
