/*
 * Stores the play mode string exactly as given, with no check on its value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDefaultPlayMode(mode: String) {
    this[PreferencesKeys.stringKey("default_play_mode")] = mode
}
