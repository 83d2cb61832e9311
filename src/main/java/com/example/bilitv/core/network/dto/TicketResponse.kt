/*
 * Decodes a ticket reply; default values let missing JSON keys still parse.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TicketResponse(
    val code: Int = 0,
    val message: String = "",
    val data: TicketData? = null,
)
