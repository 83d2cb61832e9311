/*
 * Stores the subtitle font size percentage clamped to 70–180, so a request of 200 is saved as 180.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

internal fun MutablePreferences.setSubtitleFontSize(percentage: Int) {
    this[intPreferencesKey("subtitle_font_size")] = percentage.coerceIn(70, 180)
}
