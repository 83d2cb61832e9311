/*
 * Persists the live aspect ratio by its enum constant name under the "live_aspect_ratio" key.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bilitv.core.model.VideoAspectRatio

internal suspend fun MutablePreferences.setLiveAspectRatio(ratio: VideoAspectRatio) {
    this[PreferencesKeys.stringKey("live_aspect_ratio")] = ratio.name
}
