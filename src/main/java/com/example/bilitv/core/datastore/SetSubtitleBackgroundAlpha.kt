/*
 * Stores the subtitle background alpha under subtitle_bg_alpha, clamped to 0.2–1.0, so 0.05 is
 * saved as 0.2.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.floatPreferencesKey

internal fun MutablePreferences.setSubtitleBackgroundAlpha(alpha: Float) {
    this[floatPreferencesKey("subtitle_bg_alpha")] = alpha.coerceIn(0.2f, 1.0f)
}
