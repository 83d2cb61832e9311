/*
 * Writes the seek buttons visibility flag into these preferences under the boolean key
 * show_seek_buttons.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.setShowSeekButtons(enabled: Boolean) {
    this[booleanPreferencesKey("show_seek_buttons")] = enabled
}
