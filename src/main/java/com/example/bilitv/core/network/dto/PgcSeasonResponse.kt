package com.example.bilitv.core.network.dto

import com.example.bilitv.core.api.BusinessCodeResponse
import kotlinx.serialization.Serializable

/**
 * The season view carries its payload in result rather than data.
 */
@Serializable
data class PgcSeasonResponse(
    override val code: Int = 0,
    override val message: String = "",
    val result: PgcSeasonResult? = null,
) : BusinessCodeResponse
