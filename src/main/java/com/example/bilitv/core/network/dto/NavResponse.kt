/*
 * Wraps nav replies; only code must appear in JSON, others default.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class NavResponse(
    val code: Int,
    val message: String = "",
    val data: NavData? = null,
)
