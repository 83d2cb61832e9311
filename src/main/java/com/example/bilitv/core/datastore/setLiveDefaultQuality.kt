/*
 * Writes the live default quality into the preferences exactly as given, with no clamping.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLiveDefaultQuality(safeQuality: Int) {
    this[PreferencesKeys.intKey("live_default_quality")] = safeQuality
}
