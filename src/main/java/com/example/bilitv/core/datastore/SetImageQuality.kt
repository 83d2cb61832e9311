/*
 * Persists the image quality by its enum constant name, so renaming a constant changes the string
 * that gets written.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bilitv.core.model.ImageQuality

internal suspend fun MutablePreferences.setImageQuality(quality: ImageQuality) {
    this[PreferencesKeys.stringKey("image_quality")] = quality.name
}
