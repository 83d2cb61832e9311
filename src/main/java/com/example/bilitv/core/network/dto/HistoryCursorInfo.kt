/*
 * Serializable cursor of three fields, where the JSON key view_at maps onto viewAt.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistoryCursorInfo(
    val max: Long,
    @SerialName("view_at") val viewAt: Long,
    val business: String
)
