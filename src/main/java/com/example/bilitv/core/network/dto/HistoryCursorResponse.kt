/*
 * Response envelope in which a missing code, message or data decodes as 0, an empty string or
 * null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HistoryCursorResponse(val code: Int = 0, val message: String = "", val data: HistoryCursorData? = null)
