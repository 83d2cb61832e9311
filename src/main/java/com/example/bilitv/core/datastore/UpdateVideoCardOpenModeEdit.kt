/*
 * Writes the chosen VideoCardOpenMode under the video_card_open_mode string key as a DataStore
 * edit, saving the constant's name rather than its ordinal.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bilitv.core.model.VideoCardOpenMode

internal class UpdateVideoCardOpenModeEdit(
    private val mode: VideoCardOpenMode,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.stringKey("video_card_open_mode")] = mode.name
    }
}
