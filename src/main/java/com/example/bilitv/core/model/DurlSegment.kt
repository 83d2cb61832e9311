package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * durl 播放列表中的单个分段，对应 B站 durl 数组元素。
 * url 为主地址，backupUrls 为备用地址。
 */
@Serializable
data class DurlSegment(
    val order: Int,
    val length: Long,
    val size: Long,
    val url: String,
    val backupUrls: List<String> = emptyList()
)
