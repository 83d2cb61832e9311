/*
 * Picks one DASH audio track from the tracks offered, the user's preference and the decoder MIME
 * types the device reports. select keeps the audio tracks, narrows them to decodable ones and then
 * chooses by preference. decoderMimeType maps a codecs string to a decoder type, and both the
 * decodability check and the summary label use it.
 */
package com.example.bilitv.core.player

import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DashTrack

/**
 * DASH 音轨选择策略。
 *
 * 自动：设备可解码的轨道中码率最高者；兼容优先：AAC 轨道中码率最高者；
 * 高音质优先：可解码的非 AAC（无损、杜比）轨道中码率最高者，没有时回退到自动并说明原因。
 */
internal object AudioTrackSelectorPolicy {
    fun select(
        tracks: List<DashTrack>,
        preference: AudioTrackPreference,
        supportedMimeTypes: Set<String>,
    ): PlaybackAudioTrackSelection {
        val audioTracks = tracks.filter { it.mimeType.startsWith("audio/", ignoreCase = true) }
        // With no audio/ track there is nothing to pick, so the selection carries only a summary
        // and no track.
        if (audioTracks.isEmpty()) return PlaybackAudioTrackSelection(summary = "音轨随视频流提供")
        // An empty decoder list, or a codec with no known decoder type, counts as decodable.
        val decodable = audioTracks.filter { track ->
            supportedMimeTypes.isEmpty() ||
                decoderMimeType(track).let { mime -> mime == null || mime in supportedMimeTypes }
        }
        // If nothing is decodable, the choice falls back to all audio tracks, and a warning is
        // added to the reason below.
        val pool = decodable.ifEmpty { audioTracks }
        // A null bandwidth counts as 0, so such a track wins only when no other track reports a
        // larger one.
        val best = pool.maxBy { it.bandwidth ?: 0L }
        val (selected, fallbackReason) = when (preference) {
            AudioTrackPreference.AUTO -> best to null
            AudioTrackPreference.COMPATIBILITY -> pool.filter { isAac(it) }.maxByOrNull { it.bandwidth ?: 0L }
                ?.let { it to null }
                ?: (best to "没有兼容音轨，已使用可用音轨")
            AudioTrackPreference.HIGH_QUALITY -> pool.filterNot { isAac(it) }.maxByOrNull { it.bandwidth ?: 0L }
                ?.let { it to null }
                ?: (best to "视频或设备未提供高音质音轨，已使用标准音轨")
        }
        // A fallback reason and the decoder warning are joined with '；' when both are present;
        // with neither, reason is null rather than an empty string.
        val reason = listOfNotNull(
            fallbackReason,
            "设备未报告该音频编码的解码器，播放可能失败".takeIf { decodable.isEmpty() && supportedMimeTypes.isNotEmpty() },
        ).takeIf { it.isNotEmpty() }?.joinToString("；")
        return PlaybackAudioTrackSelection(track = selected, summary = summaryOf(selected), fallbackReason = reason)
    }

    private fun isAac(track: DashTrack): Boolean = track.codecs.trim().startsWith("mp4a", ignoreCase = true)

    private fun summaryOf(track: DashTrack): String {
        val codec = when (decoderMimeType(track)) {
            "audio/mp4a-latm" -> "AAC"
            "audio/eac3" -> "杜比 E-AC-3"
            "audio/ac3" -> "杜比 AC-3"
            "audio/flac" -> "FLAC 无损"
            "audio/opus" -> "Opus"
            else -> track.codecs.ifBlank { track.mimeType }
        }
        // Uses integer division, e.g. bandwidth 192000 gives "AAC · 192 kbps"; a null or
        // non-positive bandwidth leaves only the codec name.
        return track.bandwidth?.takeIf { it > 0 }?.let { "$codec · ${it / 1000} kbps" } ?: codec
    }

    private fun decoderMimeType(track: DashTrack): String? {
        val codecs = track.codecs.trim().lowercase()
        return when {
            codecs.startsWith("mp4a") -> "audio/mp4a-latm"
            codecs.startsWith("ec-3") -> "audio/eac3"
            codecs.startsWith("ac-3") -> "audio/ac3"
            codecs.startsWith("flac") -> "audio/flac"
            codecs.startsWith("opus") -> "audio/opus"
            else -> null
        }
    }
}
