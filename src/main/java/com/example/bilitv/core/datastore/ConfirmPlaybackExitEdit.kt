/*
 * Returns an edit block that sets the boolean key "confirm_playback_exit" to the flag when the
 * block runs.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun confirmPlaybackExitEdit(
    enabled: Boolean
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.booleanKey("confirm_playback_exit")] = enabled
}
