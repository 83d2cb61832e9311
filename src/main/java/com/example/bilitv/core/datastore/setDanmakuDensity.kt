package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * Stores the density string as given; no allowed values are checked here.
 */
fun setDanmakuDensity(preferences: MutablePreferences, density: String) { preferences[PreferencesKeys.stringKey("danmaku_density")] = density }
