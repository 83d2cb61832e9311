/*
 * Serializable playback request with nullable cid and quality; codec defaults to HEVC, and DASH is
 * required unless overridden.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackRequest(
    val ref: ContentRef,
    val cid: Long?,
    val quality: Int?,
    val codecPreference: String = "HEVC",
    val requireDash: Boolean = true
)
