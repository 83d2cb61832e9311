/*
 * Serializable reply that exposes code and message through BusinessCodeResponse and leaves the
 * data payload as untyped JSON.
 */
package com.example.bilitv.core.network.dto

import com.example.bilitv.core.api.BusinessCodeResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiAckResponse(
    override val code: Int = 0,
    override val message: String = "",
    val data: JsonElement? = null
) : BusinessCodeResponse
