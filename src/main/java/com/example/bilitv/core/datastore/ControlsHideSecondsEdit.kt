/*
 * Returns an edit block that stores the int under "controls_hide_seconds" as given. There is no
 * range check, so zero and negative values are saved too.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun controlsHideSecondsEdit(
    value: Int
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.intKey("controls_hide_seconds")] = value
}
