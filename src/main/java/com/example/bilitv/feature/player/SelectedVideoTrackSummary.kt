package com.example.bilitv.feature.player

import com.example.bilitv.core.model.DashTrack
import java.util.Locale

/**
 * Summarizes the selected video track as codec, resolution and bitrate.
 *
 * Falls back to the track id when none of these is known; returns null
 * when there is no track.
 */
fun selectedVideoTrackSummary(track: DashTrack?): String? {
    if (track == null) return null
    val parts = buildList {
        codecLabel(track)?.let { add(it) }
        // A zero or negative dimension counts as unknown.
        val width = track.width?.takeIf { it > 0 }
        val height = track.height?.takeIf { it > 0 }
        // A height alone gives "1080p", while a width alone is dropped.
        if (width != null && height != null) {
            add("${width}×$height")
        } else if (height != null) {
            add("${height}p")
        }
        // A non-positive bandwidth is omitted rather than shown as 0.0 Mbps.
        track.bandwidth?.let { bandwidth ->
            bandwidth.takeIf { it > 0L }?.let { add(formatBitrate(it)) }
        }
    }
    val summary = parts.joinToString(" · ")
    // With no codec, size or bitrate known, the track id is shown.
    return if (summary.isBlank()) "档位 ${track.id}" else summary
}

private fun codecLabel(track: DashTrack): String? {
    // Locale.ROOT keeps case mapping independent of the device language.
    val codecs = track.codecs.lowercase(Locale.ROOT)
    val mimeType = track.mimeType.lowercase(Locale.ROOT)
    // The first match wins, so "avc1,mp4a" gives AVC; codec strings are checked before MIME types.
    return when {
        "avc1" in codecs || "avc3" in codecs || mimeType == "video/avc" -> "AVC"
        "hev1" in codecs || "hvc1" in codecs || mimeType == "video/hevc" -> "HEVC"
        "av01" in codecs || mimeType == "video/av01" -> "AV1"
        "vp09" in codecs || mimeType == "video/x-vnd.on2.vp9" -> "VP9"
        "vp08" in codecs || mimeType == "video/x-vnd.on2.vp8" -> "VP8"
        // Unknown codec string: show its first entry as-is.
        codecs.isNotBlank() -> codecs.substringBefore(',').uppercase(Locale.ROOT)
        // Container-only MIME types say nothing about the codec.
        mimeType != "video/mp4" && mimeType != "video/quicktime" && mimeType.startsWith("video/") ->
            mimeType.removePrefix("video/").uppercase(Locale.ROOT)
        else -> null
    }
}

/** Formats bits per second as megabits with one rounded decimal. */
private fun formatBitrate(bitsPerSecond: Long): String {
    // Adding 50_000 rounds half up to tenths. 2_450_000 gives 25, shown as "2.5 Mbps", and
    // 2_449_999 gives "2.4 Mbps".
    val tenths = (bitsPerSecond + 50_000L) / 100_000L
    return "${tenths / 10}.${tenths % 10} Mbps"
}
