/*
 * Writes the fullscreen flag under the "fullscreen_app" preference key.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setFullscreenApp(enabled: Boolean) {
    this[PreferencesKeys.booleanKey("fullscreen_app")] = enabled
}
