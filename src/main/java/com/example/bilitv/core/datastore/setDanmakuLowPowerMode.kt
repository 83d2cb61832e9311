/*
 * Saves the low-power mode flag as a boolean, replacing any previously stored value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuLowPowerMode(preferences: MutablePreferences, enabled: Boolean) { preferences[PreferencesKeys.booleanKey("danmaku_low_power_mode")] = enabled }
