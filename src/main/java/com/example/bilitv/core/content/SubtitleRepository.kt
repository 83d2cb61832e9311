/*
 * Declares suspend calls that list a video part's subtitle tracks and load the cues of one track.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.SubtitleTrack
import com.example.bilitv.core.subtitle.SubtitleCue

interface SubtitleRepository {
    suspend fun getTracks(bvid: String, cid: Long): SubtitleTrackLookup
    suspend fun getCues(track: SubtitleTrack): List<SubtitleCue>
}
