/*
 * Generic response wrapper where code is required, while message, ttl and data fall back to
 * defaults when missing.
 */
package com.example.bilitv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class BiliEnvelope<T>(
    override val code: Int,
    override val message: String = "",
    val ttl: Int? = null,
    val data: T? = null,
) : BusinessCodeResponse
