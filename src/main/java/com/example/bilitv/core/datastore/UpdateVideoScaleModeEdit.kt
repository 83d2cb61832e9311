package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

import com.example.bilitv.core.model.VideoScaleMode

/**
 * Overwrites only this key; other entries in the passed preferences keep their values.
 */
private class UpdateVideoScaleModeEdit(
    private val mode: VideoScaleMode,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.stringKey("video_scale_mode")] = mode.name
    }
}
