/*
 * Stores the default coin count clamped to 1..2, so 0 is saved as 1 and 5 as 2.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDefaultCoinNumber(number: Int) {
    this[PreferencesKeys.intKey("default_coin_number")] = number.coerceIn(1, 2)
}
