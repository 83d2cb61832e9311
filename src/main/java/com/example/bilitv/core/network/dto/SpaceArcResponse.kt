/*
 * Serializable response exposing code and message through BusinessCodeResponse; data is null when
 * absent.
 */
package com.example.bilitv.core.network.dto

import com.example.bilitv.core.api.BusinessCodeResponse
import kotlinx.serialization.Serializable

@Serializable
data class SpaceArcResponse(
    override val code: Int = 0,
    override val message: String = "",
    val data: SpaceArcData? = null,
) : BusinessCodeResponse
