/*
 * Persists the smart filter level as its enum constant name, so renaming a DanmakuSmartFilterLevel
 * constant changes the string that gets stored.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bilitv.core.model.DanmakuSmartFilterLevel

fun setDanmakuSmartFilterLevel(preferences: MutablePreferences, level: DanmakuSmartFilterLevel) { preferences[PreferencesKeys.stringKey("danmaku_smart_filter_level")] = level.name }
