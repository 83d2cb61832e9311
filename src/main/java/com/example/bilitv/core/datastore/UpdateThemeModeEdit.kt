/*
 * Writes the chosen ThemeMode under the theme_mode string key as a DataStore edit, saving the enum
 * constant's name rather than its ordinal.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bilitv.core.model.ThemeMode

internal class UpdateThemeModeEdit(
    private val mode: ThemeMode,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.stringKey("theme_mode")] = mode.name
    }
}
