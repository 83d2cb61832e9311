/*
 * Returns an edit block that stores the flag under the boolean key "ai_subtitle_auto"; nothing is
 * written until the block runs.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun aiSubtitleAutoEdit(
    enabled: Boolean
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.booleanKey("ai_subtitle_auto")] = enabled
}
