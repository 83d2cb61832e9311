/*
 * Writes the on/off flag for top danmaku under "danmaku_top_enabled" in the preferences.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDanmakuTopEnabled(enabled: Boolean) {
    this[PreferencesKeys.booleanKey("danmaku_top_enabled")] = enabled
}
