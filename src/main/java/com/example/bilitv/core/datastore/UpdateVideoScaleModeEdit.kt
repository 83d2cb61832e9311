/*
 * Writes the chosen VideoScaleMode under the video_scale_mode string key as a DataStore edit,
 * saving the enum constant's name rather than its ordinal.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bilitv.core.model.VideoScaleMode

internal class UpdateVideoScaleModeEdit(
    private val mode: VideoScaleMode,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.stringKey("video_scale_mode")] = mode.name
    }
}
