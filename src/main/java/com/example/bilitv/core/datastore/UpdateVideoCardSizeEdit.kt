/*
 * Stores the chosen VideoCardSize under the video_card_size string key as a DataStore edit, saving
 * the enum constant's name, not its ordinal.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bilitv.core.model.VideoCardSize

internal class UpdateVideoCardSizeEdit(
    private val size: VideoCardSize,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.stringKey("video_card_size")] = size.name
    }
}
