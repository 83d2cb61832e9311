/*
 * Stores the given Int under the touch_seek_seconds key exactly as passed, shaped as a DataStore
 * edit function.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class UpdateTouchSeekSecondsEdit(
    private val value: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.intKey("touch_seek_seconds")] = value
    }
}
