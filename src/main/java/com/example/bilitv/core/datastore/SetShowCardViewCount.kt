/*
 * Writes the card view count visibility flag into these preferences under the boolean key
 * show_card_view_count.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.setShowCardViewCount(enabled: Boolean) {
    this[booleanPreferencesKey("show_card_view_count")] = enabled
}
