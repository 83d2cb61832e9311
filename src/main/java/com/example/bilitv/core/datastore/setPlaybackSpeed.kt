/*
 * Writes the playback speed, clamped to 0.5..2.0, so 3.0 is stored as 2.0.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setPlaybackSpeed(speed: Float) {
    this[PreferencesKeys.floatKey("playback_speed")] = speed.coerceIn(0.5f, 2.0f)
}
