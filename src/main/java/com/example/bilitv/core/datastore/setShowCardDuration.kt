/*
 * Writes whether cards show their duration, as a boolean preference value.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setShowCardDuration(enabled: Boolean) {
    this[PreferencesKeys.booleanKey("show_card_duration")] = enabled
}
