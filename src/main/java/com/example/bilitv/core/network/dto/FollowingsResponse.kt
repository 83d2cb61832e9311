package com.example.bilitv.core.network.dto

import com.example.bilitv.core.api.BusinessCodeResponse
import kotlinx.serialization.Serializable

/**
 * 关注列表响应，`data` 可缺失，内容见 [FollowingsData]。
 *
 * ```text
 * { "code": 0, "message": "", "data": { "list": [ {user}, ... ], "total": <total> } }
 * ```
 */
@Serializable
data class FollowingsResponse(
    override val code: Int = 0,
    override val message: String = "",
    val data: FollowingsData? = null,
) : BusinessCodeResponse
