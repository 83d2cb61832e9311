/*
 * Writes the live default line index, clamped to 0..4, so 7 is stored as 4.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLiveDefaultLineIndex(index: Int) {
    this[PreferencesKeys.intKey("live_default_line_index")] = index.coerceIn(0, 4)
}
