/*
 * Video track properties for display; a nullable field is null when the source value is missing or
 * invalid.
 */
package com.example.bilitv.core.player

data class PlaybackVideoInputFormat(
    val sampleMimeType: String?,
    val codecs: String?,
    val width: Int?,
    val height: Int?,
    val frameRate: Float?,
    val bitrate: Int?,
    val displayAspectRatio: Float? = null,
)
