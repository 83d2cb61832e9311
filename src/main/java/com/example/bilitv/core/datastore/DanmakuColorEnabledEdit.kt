/*
 * Returns an edit block that sets the boolean key "danmaku_color_enabled" to the flag when the
 * block runs.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun danmakuColorEnabledEdit(
    enabled: Boolean
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.booleanKey("danmaku_color_enabled")] = enabled
}
