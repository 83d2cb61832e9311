/*
 * Writes whether the bottom progress bar is shown, as a boolean preference value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setShowBottomProgress(enabled: Boolean) {
    this[PreferencesKeys.booleanKey("show_bottom_progress")] = enabled
}
