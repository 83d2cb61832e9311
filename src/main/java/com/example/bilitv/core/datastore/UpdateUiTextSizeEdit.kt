/*
 * Writes the chosen UiTextSize under the ui_text_size string key as a DataStore edit, saving the
 * constant's name, not its ordinal.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bilitv.core.model.UiTextSize

internal class UpdateUiTextSizeEdit(
    private val size: UiTextSize,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.stringKey("ui_text_size")] = size.name
    }
}
