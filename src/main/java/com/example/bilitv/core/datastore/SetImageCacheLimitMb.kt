/*
 * Stores the image cache limit in megabytes exactly as passed, with no clamping, unlike the speed
 * and coin setters.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setImageCacheLimitMb(safeLimit: Int) {
    this[PreferencesKeys.intKey("image_cache_limit_mb")] = safeLimit
}
