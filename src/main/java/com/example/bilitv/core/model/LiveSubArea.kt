package com.example.bilitv.core.model

/** 直播分区 */
data class LiveSubArea(
    val id: Int,
    val parentId: Int,
    val name: String
)
