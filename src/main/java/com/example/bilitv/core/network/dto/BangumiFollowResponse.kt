/*
 * Serializable response envelope whose code, message and data fields all take defaults when
 * missing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BangumiFollowResponse(
    val code: Int = 0,
    val message: String = "",
    val data: BangumiFollowData? = null,
)
