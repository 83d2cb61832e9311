package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * The poll status sits in data.code (0, 86038, 86090, 86101); the login cookies come as
 * Set-Cookie headers.
 */
@Serializable
data class WebQrPollData(
    val code: Int,
)
