/*
 * Stores the danmaku speed scale clamped to 0.5–2.0, so 3.0 is saved as 2.0.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDanmakuSpeedScale(scale: Float) {
    this[PreferencesKeys.floatKey("danmaku_speed_scale")] = scale.coerceIn(0.5f, 2.0f)
}
