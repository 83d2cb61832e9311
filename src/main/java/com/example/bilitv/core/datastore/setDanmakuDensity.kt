/*
 * Stores the chosen danmaku density string exactly as given, with no validation.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuDensity(preferences: MutablePreferences, density: String) { preferences[PreferencesKeys.stringKey("danmaku_density")] = density }
