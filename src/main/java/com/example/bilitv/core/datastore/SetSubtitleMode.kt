/*
 * Stores a SubtitleMode by its enum constant name under subtitle_mode, so renaming a constant
 * changes what gets written.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.bilitv.core.model.SubtitleMode

internal fun MutablePreferences.setSubtitleMode(mode: SubtitleMode) {
    this[stringPreferencesKey("subtitle_mode")] = mode.name
}
