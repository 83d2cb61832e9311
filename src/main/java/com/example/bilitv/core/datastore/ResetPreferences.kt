/*
 * Resets DataStore preferences by scope: ALL clears every key, other scopes remove only the keys
 * preferenceKeysForResetScope returns.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

import com.example.bilitv.core.model.PreferenceResetScope

internal fun MutablePreferences.resetPreferences(scope: PreferenceResetScope) {
    if (scope == PreferenceResetScope.ALL) {
        clear()
        return
    }

    preferenceKeysForResetScope(scope).forEach { key ->
        removePreferenceKey(key)
    }
}
