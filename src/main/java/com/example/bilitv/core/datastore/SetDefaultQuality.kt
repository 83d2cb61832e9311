/*
 * Stores the default quality integer unchanged, since no range is enforced here.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDefaultQuality(quality: Int) {
    this[PreferencesKeys.intKey("default_quality")] = quality
}
