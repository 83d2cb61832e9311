/*
 * Envelope for the live index reply; any missing code, message or data falls back to its default.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveIndexResponse(
    val code: Int = 0,
    val message: String = "",
    val data: LiveIndexData? = null
)
