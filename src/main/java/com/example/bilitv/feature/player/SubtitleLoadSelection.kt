/*
 * Loads subtitles for one bvid and cid. It takes the declared tracks, or fetches them when none
 * are declared, picks one track with SubtitleTrackSelector, loads its cues and publishes a cached
 * SubtitleCueTimeline. Each suspending load is followed by the same staleness check, so only the
 * newest request for the current source changes state.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.content.SubtitleTrackLookup
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.SubtitleTrack
import com.example.bilitv.core.subtitle.SubtitleCueTimeline
import kotlinx.coroutines.flow.update

internal suspend fun PlayerViewModel.loadSubtitleSelection(
    declaredTracks: List<SubtitleTrack>,
    bvid: String,
    cid: Long,
    requestGeneration: Long,
    expectedSourceGeneration: Long,
    requestedTrackIndex: Int,
) {
    // Declared tracks are wrapped with loginRequired = false. An empty list falls back to
    // loadSubtitleTracks.
    val lookup = declaredTracks
        .takeIf { it.isNotEmpty() }
        ?.let { SubtitleTrackLookup(tracks = it, loginRequired = false) }
        ?: loadSubtitleTracks(bvid, cid)
    val tracks = lookup.tracks
    // Drop the result when a newer request or another source has taken over.
    if (
        requestGeneration != subtitleGeneration ||
        expectedSourceGeneration != sourceGeneration ||
        bvid != activeBvid() ||
        cid != currentCid
    ) {
        return
    }
    // Tracks are published before the selection step, so the list stays visible even if that step
    // fails.
    if (tracks.isNotEmpty()) {
        _uiState.value = _uiState.value.copy(subtitleTracks = tracks)
    }

    // With no tracks the timeline is cleared and subtitles are turned off. The message depends on
    // the lookup and on whether the user is logged in.
    if (tracks.isEmpty()) {
        subtitleTimeline = null
        val isLoggedIn = sessionRepository.session.value.isLoggedIn
        val message = unavailableSubtitleMessage(lookup, isLoggedIn)
        _uiState.value = _uiState.value.copy(
            subtitleEnabled = false,
            subtitleTracks = emptyList(),
            selectedSubtitleIndex = -1,
            selectedSubtitleTrackId = null,
            actualSubtitleTrackId = null,
            subtitleLoading = false,
            subtitleLoadError = message,
            error = message,
        )
        return
    }

    // A null index means the selector found no track to use. Subtitles are turned off but the
    // track list is kept, so the user can choose one by hand.
    val resolvedIndex = SubtitleTrackSelector.select(
        tracks = tracks,
        mode = _uiState.value.subtitleMode,
        selectedIndex = requestedTrackIndex,
        selectedTrackId = _uiState.value.selectedSubtitleTrackId,
        preferredLanguage = _uiState.value.subtitleLanguage,
        allowAiInAuto = aiSubtitleAuto,
        secondaryLanguage = _uiState.value.subtitleSecondaryLanguage,
    )

    if (resolvedIndex == null) {
        _uiState.update {
            it.copy(
                subtitleEnabled = false,
                actualSubtitleTrackId = null,
                subtitleLoading = false,
                subtitleLoadError = "自动模式没有符合偏好的字幕轨道，请手动选择",
                error = "自动模式没有符合偏好的字幕轨道，请手动选择",
            )
        }
        return
    }

    // An index outside the list throws instead of loading a wrong track.
    val track = tracks.getOrNull(resolvedIndex) ?: error("所选字幕轨道已不可用")

    val cues = loadSubtitleCues(track)
    // This check runs again because loadSubtitleCues suspends. For example, if requestGeneration
    // is 3 and subtitleGeneration has become 4, the loaded cues are discarded.
    if (
        requestGeneration != subtitleGeneration ||
        expectedSourceGeneration != sourceGeneration ||
        bvid != activeBvid() ||
        cid != currentCid
    ) {
        return
    }
    // Empty cues throw instead of enabling subtitles that would show no text.
    if (cues.isEmpty()) error("字幕内容为空")

    val timeline = SubtitleCueTimeline(cues)
    subtitleTimeline = timeline
    // The cache is keyed by bvid, cid and track, so the same track on another part or video gets
    // its own entry.
    cachedSubtitleTimelines.put(
        SubtitleTimelineCacheKey(
            bvid = bvid,
            cid = cid,
            track = track,
        ),
        timeline,
    )

    // AUTO stores index -1 and ON stores the track id. actualSubtitleTrackId always records the
    // track actually shown.
    _uiState.value = _uiState.value.copy(
        subtitleEnabled = true,
        subtitleTracks = tracks,
        selectedSubtitleIndex = if (_uiState.value.subtitleMode == SubtitleMode.AUTO) {
            -1
        } else {
            resolvedIndex
        },
        selectedSubtitleTrackId = if (_uiState.value.subtitleMode == SubtitleMode.ON) {
            track.id
        } else {
            null
        },
        actualSubtitleTrackId = track.id,
        subtitleLoading = false,
        subtitleLoadError = null,
        error = null,
    )
    // Shows the cue for the current playback position at once.
    _subtitleText.value = subtitleAt(controller.currentPosition())
}
