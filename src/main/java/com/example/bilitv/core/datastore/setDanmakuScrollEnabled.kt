/*
 * Saves the scroll toggle as a boolean, overwriting any earlier stored value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuScrollEnabled(preferences: MutablePreferences, enabled: Boolean) { preferences[PreferencesKeys.booleanKey("danmaku_scroll_enabled")] = enabled }
