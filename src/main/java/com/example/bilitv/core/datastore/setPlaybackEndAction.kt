/*
 * Writes the playback end action as its enum constant name, so renaming a constant changes the
 * stored string.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bilitv.core.model.PlaybackEndAction

fun MutablePreferences.setPlaybackEndAction(action: PlaybackEndAction) {
    this[PreferencesKeys.stringKey("playback_end_action")] = action.name
}
