/*
 * Stores opacity clamped to 0.2–1, so 1.5 saves 1.0 and 0.05 saves 0.2.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuOpacity(preferences: MutablePreferences, opacity: Float) { preferences[PreferencesKeys.floatKey("danmaku_opacity")] = opacity.coerceIn(0.2f, 1f) }
