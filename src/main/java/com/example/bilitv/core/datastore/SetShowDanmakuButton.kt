/*
 * Writes the danmaku button visibility flag into these preferences under the boolean key
 * show_danmaku_button.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.setShowDanmakuButton(enabled: Boolean) {
    this[booleanPreferencesKey("show_danmaku_button")] = enabled
}
