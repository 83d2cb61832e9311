/*
 * Returns an edit block that saves the mode's name under the string key "audio_leveling_mode", so
 * readers must map that name back to a mode.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bilitv.core.model.AudioLevelingMode

internal fun audioLevelingModeEdit(
    mode: AudioLevelingMode
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.stringKey("audio_leveling_mode")] = mode.name
}
