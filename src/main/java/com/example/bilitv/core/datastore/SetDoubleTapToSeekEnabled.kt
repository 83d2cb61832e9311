/*
 * Writes the double-tap-to-seek flag under "double_tap_to_seek_enabled" in the preferences.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDoubleTapToSeekEnabled(enabled: Boolean) {
    this[PreferencesKeys.booleanKey("double_tap_to_seek_enabled")] = enabled
}
