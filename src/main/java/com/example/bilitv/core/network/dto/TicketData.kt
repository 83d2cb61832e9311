package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The web ticket and its lifetime in seconds from created_at (epoch seconds).
 */
@Serializable
data class TicketData(
    val ticket: String,
    @SerialName("created_at")
    val createdAt: Long = 0,
    val ttl: Long = 0,
)
