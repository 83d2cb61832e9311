/*
 * Reads preferences once, picks the quality and aspect ratio to use, publishes them to the UI
 * state, then fetches the room's playback info and returns preferences, chosen quality and result.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.model.LivePlaybackInfo
import kotlinx.coroutines.flow.first

suspend fun loadAndPlayTriple(viewModel: LivePlayerViewModel, qualityOverride: Int?, roomId: Long): Triple<UserPreferences, Int, LivePlaybackInfo?> {
    val preferences = viewModel.userPreferencesStore.preferences.first()
    viewModel.liveDefaultQuality = preferences.liveDefaultQuality
    // Set only once, so reloads keep the first ratio.
    if (viewModel.roomEntryAspectRatio == null) {
        viewModel.roomEntryAspectRatio = preferences.liveAspectRatio
    }
    // An explicit argument beats the room override, which beats the default.
    val preferredQuality = qualityOverride ?: viewModel.roomQualityOverride ?: viewModel.liveDefaultQuality
    viewModel._uiState.value = viewModel._uiState.value.copy(liveAspectRatio = viewModel.roomAspectRatioOverride ?: viewModel.roomEntryAspectRatio ?: preferences.liveAspectRatio, requestedLiveQuality = preferredQuality)
    val result = viewModel.liveRepository.getRoomPlaybackInfo(roomId, preferredQuality)
    return Triple(preferences, preferredQuality, result)
}
