/*
 * Writes whether playback should resume, as a boolean under its own key.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setResumePlayback(enabled: Boolean) {
    this[PreferencesKeys.booleanKey("resume_playback")] = enabled
}
