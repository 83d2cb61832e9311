/*
 * Returns an edit block that sets the boolean key "auto_reconnect_live" to the given flag,
 * replacing any earlier value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun autoReconnectLiveEdit(
    enabled: Boolean
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.booleanKey("auto_reconnect_live")] = enabled
}
