/*
 * Stores the subtitle language string exactly as given under subtitle_language, with no check of
 * its content.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun MutablePreferences.setSubtitleLanguage(lang: String) {
    this[stringPreferencesKey("subtitle_language")] = lang
}
