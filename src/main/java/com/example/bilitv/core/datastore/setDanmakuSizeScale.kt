/*
 * Stores the size scale clamped to 0.5–2.0, so 3.0 saves 2.0 and 0.1 saves 0.5.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuSizeScale(preferences: MutablePreferences, scale: Float) { preferences[PreferencesKeys.floatKey("danmaku_size_scale")] = scale.coerceIn(0.5f, 2.0f) }
