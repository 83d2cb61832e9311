/*
 * Holds one DASH track's codec, optional bandwidth, size and frame rate, plus a primary URL and
 * backup URLs.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DashTrack(
    val id: Int,
    val mimeType: String,
    val codecs: String,
    val bandwidth: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val frameRate: String? = null,
    val baseUrl: String,
    val backupUrls: List<String> = emptyList(),
)
