package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * The key functions under the names DataStore's Java facade gives them (PreferencesKeys.stringKey
 * and so on), as this package's edit and mapping code calls them.
 */
internal object PreferencesKeys {
    fun stringKey(name: String): Preferences.Key<String> = stringPreferencesKey(name)
    fun intKey(name: String): Preferences.Key<Int> = intPreferencesKey(name)
    fun floatKey(name: String): Preferences.Key<Float> = floatPreferencesKey(name)
    fun booleanKey(name: String): Preferences.Key<Boolean> = booleanPreferencesKey(name)
}
