/*
 * Condenses a decoder input format into one line, for example "AVC · 1920×1080 · 29.97 fps · 8
 * Mbps". A null format returns null, and each part is left out when its source value is missing.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.player.PlaybackVideoInputFormat
import java.util.Locale

fun playbackVideoInputFormatSummary(format: PlaybackVideoInputFormat?): String? {
    if (format == null) return null
    val codecs = format.codecs.orEmpty()
    val mimeType = format.sampleMimeType.orEmpty()
    // Codec strings are checked before MIME types, in the order AVC, HEVC, AV1. Any other video
    // MIME type falls back to its uppercased subtype.
    val codec = when {
        codecs.contains("avc", ignoreCase = true) || mimeType == "video/avc" -> "AVC"
        codecs.contains("hev", ignoreCase = true) ||
            codecs.contains("hvc1", ignoreCase = true) ||
            mimeType == "video/hevc" -> "HEVC"
        codecs.contains("av01", ignoreCase = true) || mimeType == "video/av01" -> "AV1"
        mimeType.startsWith("video/") -> mimeType.substringAfter('/').uppercase(Locale.ROOT)
        else -> null
    }
    val dimensions = if (format.width != null && format.height != null) {
        "${format.width}×${format.height}"
    } else {
        null
    }
    val frameRate = format.frameRate?.let { "${formatNumber(it)} fps" }
    val bitrate = format.bitrate?.let { bitsPerSecond ->
        "${formatNumber(bitsPerSecond / 1_000_000f)} Mbps"
    }
    // If every part is null, the joined string is blank and the fallback text is returned.
    return listOfNotNull(codec, dimensions, frameRate, bitrate)
        .joinToString(" · ")
        .ifBlank { "格式信息不可用" }
}

/**
 * Rounds to two decimals, then trims trailing zeros and the dot: 30f gives "30.00", then "30";
 * 8.5f gives "8.5".
 */
private fun formatNumber(value: Float): String = "%.2f".format(Locale.ROOT, value)
    .trimEnd('0')
    .trimEnd('.')
