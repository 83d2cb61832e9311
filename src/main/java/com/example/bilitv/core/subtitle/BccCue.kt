/*
 * One decoded BCC subtitle entry, with start and end in seconds; missing optional fields take
 * their defaults.
 */
package com.example.bilitv.core.subtitle

import kotlinx.serialization.Serializable

@Serializable
data class BccCue(
    val from: Double,
    val to: Double,
    val sid: Int = 0,
    val location: Int? = null,
    val content: String = "",
    val music: Double = 0.0
)
