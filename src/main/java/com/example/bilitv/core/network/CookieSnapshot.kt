/*
 * Serializable flat record of one cookie's fields. The flags have defaults, so encoded snapshots
 * that leave them out still decode.
 */
package com.example.bilitv.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class CookieSnapshot(
    val name: String,
    val value: String,
    val domain: String,
    val path: String,
    val expiresAt: Long,
    val secure: Boolean = false,
    val httpOnly: Boolean = false,
    val hostOnly: Boolean = false,
    val persistent: Boolean = true,
)
