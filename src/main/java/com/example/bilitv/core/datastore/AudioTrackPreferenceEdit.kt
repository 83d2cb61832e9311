/*
 * Returns an edit block that stores the preference's name under the string key
 * "audio_track_preference"; the write happens only when the block is invoked.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bilitv.core.model.AudioTrackPreference

internal fun audioTrackPreferenceEdit(
    preference: AudioTrackPreference
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.stringKey("audio_track_preference")] = preference.name
}
