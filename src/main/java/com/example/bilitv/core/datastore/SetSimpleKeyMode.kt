/*
 * Writes the simple key mode flag into these preferences under the boolean key simple_key_mode.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.setSimpleKeyMode(enabled: Boolean) {
    this[booleanPreferencesKey("simple_key_mode")] = enabled
}
