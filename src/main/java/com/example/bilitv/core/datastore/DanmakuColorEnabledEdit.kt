package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * Edit block for DataStore; renaming "danmaku_color_enabled" loses previously saved settings.
 */
internal fun danmakuColorEnabledEdit(
    enabled: Boolean
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.booleanKey("danmaku_color_enabled")] = enabled
}
