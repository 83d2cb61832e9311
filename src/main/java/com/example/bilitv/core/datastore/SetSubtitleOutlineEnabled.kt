/*
 * Writes the subtitle outline flag into these preferences under the boolean key
 * subtitle_outline_enabled.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.setSubtitleOutlineEnabled(enabled: Boolean) {
    this[booleanPreferencesKey("subtitle_outline_enabled")] = enabled
}
