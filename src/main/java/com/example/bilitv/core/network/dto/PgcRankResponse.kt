/*
 * Serializable response envelope with a status code, a message and a nullable PgcRankData, each
 * defaulting when absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcRankResponse(
    val code: Int = 0,
    val message: String = "",
    val data: PgcRankData? = null
)
