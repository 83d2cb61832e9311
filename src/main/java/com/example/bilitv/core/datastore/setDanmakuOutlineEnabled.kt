/*
 * Saves the outline toggle as a boolean, replacing any previously stored value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuOutlineEnabled(preferences: MutablePreferences, enabled: Boolean) { preferences[PreferencesKeys.booleanKey("danmaku_outline_enabled")] = enabled }
