/*
 * Maps a decoded subtitle envelope to a SubtitleTrackLookup, throwing when data is null and giving
 * an empty track list when no subtitle list is present.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.content.SubtitleTrackLookup
import com.example.bilitv.core.model.SubtitleTrack
import com.example.bilitv.core.network.dto.PlayerSubtitleData

fun BiliEnvelope<PlayerSubtitleData>.toSubtitleTrackLookup(): SubtitleTrackLookup {
    val body = checkNotNull(data) { "字幕轨道响应缺少数据，请重试" }
    // aiType 0 maps to false; any other value, such as 1, maps to true.
    val tracks = body.subtitle?.subtitles.orEmpty().map { track ->
        SubtitleTrack(track.id, track.lan, track.lanDoc, track.subtitleUrl, track.aiType != 0)
    }
    return SubtitleTrackLookup(tracks, body.needLoginSubtitle)
}
