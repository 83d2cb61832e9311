/*
 * Stores the chosen VideoAspectRatio under the video_aspect_ratio string key as a DataStore edit,
 * using the enum constant's name as the value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bilitv.core.model.VideoAspectRatio

internal class UpdateVideoAspectRatioEdit(
    private val ratio: VideoAspectRatio,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.stringKey("video_aspect_ratio")] = ratio.name
    }
}
