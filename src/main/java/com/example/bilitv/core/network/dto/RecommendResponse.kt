package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * B 站推荐接口响应包装。
 */
@Serializable
data class RecommendResponse(
    val code: Int,
    val message: String = "",
    val data: RecommendData? = null,
)
