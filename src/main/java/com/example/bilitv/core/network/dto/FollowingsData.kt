package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * 关注列表响应的 data 部分，item 内容见 [FollowingDto]。
 *
 * ```text
 * { "list": [ {user}, ... ], "total": <total> }
 * ```
 */
@Serializable
data class FollowingsData(
    val list: List<FollowingDto> = emptyList(),
    val total: Long = 0L,
)
