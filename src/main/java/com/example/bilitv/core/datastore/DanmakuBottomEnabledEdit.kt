/*
 * Returns an edit block that sets the boolean key "danmaku_bottom_enabled" to the flag,
 * overwriting any earlier value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun danmakuBottomEnabledEdit(
    enabled: Boolean
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.booleanKey("danmaku_bottom_enabled")] = enabled
}
