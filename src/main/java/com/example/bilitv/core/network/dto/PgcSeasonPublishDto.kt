/*
 * Reads the JSON key pub_time_show into displayTime, falling back to an empty string when missing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PgcSeasonPublishDto(@SerialName("pub_time_show") val displayTime: String = "")
