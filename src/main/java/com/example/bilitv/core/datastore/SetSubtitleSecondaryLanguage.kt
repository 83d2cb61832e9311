/*
 * Stores the secondary subtitle language string as given under subtitle_secondary_language, with
 * no check of its content.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun MutablePreferences.setSubtitleSecondaryLanguage(lang: String) {
    this[stringPreferencesKey("subtitle_secondary_language")] = lang
}
