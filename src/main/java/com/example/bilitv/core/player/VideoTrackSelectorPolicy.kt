/*
 * Chooses one DASH video track for a requested quality id, a codec preference and the device's
 * reported decoder MIME types, and can suggest another codec after a decode failure. select
 * narrows the tracks by quality id, then by codec and decodability. It then picks the tallest,
 * highest-bandwidth track and explains each compromise in one joined reason string.
 * alternativeCodecPreference reruns select at the failed track's quality id for each candidate
 * codec. matchesCodec and decoderMimeType both read the track's codecs string and are shared by
 * both paths.
 */
package com.example.bilitv.core.player

import com.example.bilitv.core.model.DashTrack

/**
 * DASH 视频轨道选择策略。
 *
 * 先按清晰度筛选（无精确匹配时取低于请求的最近档位，没有则取最低档位），
 * 再按编码偏好与设备解码器支持筛选，最后取高度和码率最大的轨道。
 */
internal object VideoTrackSelectorPolicy {
    /**
     * 为解码失败的轨道挑选一个可替代的编码偏好。
     *
     * 候选顺序：AV1 失败 → HEVC、AVC；HEVC 失败 → AVC、AV1；AVC 失败 → HEVC、AV1。
     * 以失败轨道的清晰度重新选择，选中轨道匹配候选编码且解码器受支持时返回该候选，
     * 否则返回空值。
     */
    fun alternativeCodecPreference(
        tracks: List<DashTrack>,
        failedTrack: DashTrack?,
        supportedMimeTypes: Set<String>,
    ): String? {
        if (failedTrack == null || failedTrack !in tracks) return null
        // Only AVC, HEVC and AV1 tracks have alternatives; VP8, VP9 or uninferable MIME types
        // yield null.
        val failedCodec = when (decoderMimeType(failedTrack)) {
            "video/avc" -> "AVC"
            "video/hevc" -> "HEVC"
            "video/av01" -> "AV1"
            else -> return null
        }
        val candidates = when (failedCodec) {
            "AV1" -> listOf("HEVC", "AVC")
            "HEVC" -> listOf("AVC", "AV1")
            else -> listOf("HEVC", "AV1")
        }
        return candidates.firstOrNull { candidate ->
            val replacement = select(
                tracks = tracks,
                requestedQn = failedTrack.id,
                codecPreference = candidate,
                supportedMimeTypes = supportedMimeTypes,
            ).track
            // select's pool can fall back to a different codec, so the returned track's codec and
            // decoder are checked again here.
            replacement != null &&
                matchesCodec(replacement.codecs, candidate) &&
                (supportedMimeTypes.isEmpty() || decoderMimeType(replacement) in supportedMimeTypes)
        }
    }

    fun select(
        tracks: List<DashTrack>,
        requestedQn: Int?,
        codecPreference: String,
        supportedMimeTypes: Set<String>,
    ): VideoTrackSelection {
        val videoTracks = tracks.filter { it.mimeType.startsWith("video/", ignoreCase = true) }
        if (videoTracks.isEmpty()) return VideoTrackSelection(null, "没有明确的视频轨道")
        // A null, zero or negative quality id disables quality filtering.
        val desiredQn = requestedQn?.takeIf { it > 0 }
        val qnMatches = if (desiredQn == null) {
            videoTracks
        } else {
            val exact = videoTracks.filter { it.id == desiredQn }
            exact.ifEmpty {
                // Example: ids 16, 32, 80 with 64 requested falls back to 32; with 8 requested no
                // id is lower, so the minimum, 16, is used.
                val lower = videoTracks.filter { it.id < desiredQn }
                val fallbackId = lower.maxOfOrNull { it.id }
                    ?: videoTracks.minOf { it.id }
                videoTracks.filter { it.id == fallbackId }
            }
        }
        val codecMatches = qnMatches.filter { matchesCodec(it.codecs, codecPreference) }
        // 未报告解码器列表或无法推断 MIME 的轨道视为可解码
        val decoderMatches = qnMatches.filter { track ->
            supportedMimeTypes.isEmpty() ||
                decoderMimeType(track).let { mime -> mime == null || mime in supportedMimeTypes }
        }
        // Pool priority: tracks matching both codec and decoder, else any decodable tracks, else
        // every quality match. The pool is never empty here, so a track is always selected.
        val selectorPool = codecMatches.filter { it in decoderMatches }
            .ifEmpty { decoderMatches.ifEmpty { qnMatches } }

        // Height decides first and bandwidth breaks ties; a missing value counts as 0.
        val selected = selectorPool.maxWithOrNull(
            compareBy<DashTrack>({ it.height ?: 0 }, { it.bandwidth ?: 0L }),
        )
        val qnFallback = desiredQn != null && selected?.id != desiredQn
        val codecFallback = selected !in codecMatches
        val mime = selected?.let(::decoderMimeType)
        // This can only be true when neither codec nor decoder filtering left any track.
        val decoderFallback = mime != null &&
            supportedMimeTypes.isNotEmpty() &&
            mime !in supportedMimeTypes

        val reason = buildList {
            if (qnFallback) add("服务端未提供所选清晰度，已选择最近可用档位")
            if (codecFallback) add("设备或服务端未提供偏好编码，已使用可用轨道")
            if (decoderFallback) add("设备未报告该视频编码的解码器，播放可能失败")
        }.takeIf { it.isNotEmpty() }?.joinToString("；")
        return VideoTrackSelection(selected, reason)
    }

    /**
     * Any unrecognised preference string is treated as AVC.
     */
    private fun matchesCodec(codecs: String, preference: String): Boolean = when (preference.trim().uppercase()) {
        "HEVC", "H265", "H.265" -> codecs.contains("hev", ignoreCase = true) ||
            codecs.contains("hvc1", ignoreCase = true)
        "AV1" -> codecs.contains("av01", ignoreCase = true)
        "AUTO", "AUTOMATIC" -> true
        else -> codecs.contains("avc", ignoreCase = true)
    }

    /**
     * Codec prefixes are checked in this fixed order, so a codecs list with several entries maps
     * to the first family matched. Generic mp4 or QuickTime container types give null, which
     * select treats as decodable.
     */
    private fun decoderMimeType(track: DashTrack): String? {
        val parts = track.codecs.split(',').map { it.trim().lowercase() }
        return when {
            parts.any { it.startsWith("avc1") || it.startsWith("avc3") } -> "video/avc"
            parts.any { it.startsWith("hev1") || it.startsWith("hvc1") } -> "video/hevc"
            parts.any { it.startsWith("av01") } -> "video/av01"
            parts.any { it.startsWith("vp09") } -> "video/x-vnd.on2.vp9"
            parts.any { it.startsWith("vp08") } -> "video/x-vnd.on2.vp8"
            track.mimeType.equals("video/mp4", ignoreCase = true) ||
                track.mimeType.equals("video/quicktime", ignoreCase = true) -> null
            else -> track.mimeType.lowercase().takeIf { it.startsWith("video/") }
        }
    }
}
