/*
 * Records whether danmaku is enabled as a boolean preference, overwriting any earlier value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuEnabled(preferences: MutablePreferences, enabled: Boolean) { preferences[PreferencesKeys.booleanKey("danmaku_enabled")] = enabled }
