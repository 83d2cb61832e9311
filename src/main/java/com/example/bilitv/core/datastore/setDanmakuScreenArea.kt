/*
 * Stores the screen-area percent clamped to 12–100, so 5 becomes 12 and 150 becomes 100.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuScreenArea(preferences: MutablePreferences, percent: Int) { preferences[PreferencesKeys.intKey("danmaku_screen_area_percent")] = percent.coerceIn(12, 100) }
