/*
 * Writes the page buttons visibility flag into these preferences under the boolean key
 * show_page_buttons.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.setShowPageButtons(enabled: Boolean) {
    this[booleanPreferencesKey("show_page_buttons")] = enabled
}
