package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/** bilibili API 历史记录部分数据 */
@Serializable
data class HistoryPartInfo(
    val oid: Long = 0,
    val epid: Long = 0,
    val bvid: String = "",
    val cid: Long = 0,
    val part: String = "",
    val business: String = ""
)
