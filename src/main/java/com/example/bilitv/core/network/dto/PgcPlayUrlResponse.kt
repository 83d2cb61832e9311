package com.example.bilitv.core.network.dto

import com.example.bilitv.core.api.BusinessCodeResponse
import kotlinx.serialization.Serializable

// ── PGC API Response ──
@Serializable
data class PgcPlayUrlResponse(
    override val code: Int = 0,
    override val message: String = "",
    val result: PlayUrlData? = null
) : BusinessCodeResponse
