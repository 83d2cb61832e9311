/*
 * Runs the save, then suspends until the preferences flow emits a snapshot that satisfies matches,
 * and returns that snapshot.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.datastore.UserPreferences
import kotlinx.coroutines.flow.first

internal suspend fun saveConfirmedPreference(
    model: LivePlayerViewModel,
    save: suspend () -> Unit,
    matches: (UserPreferences) -> Boolean,
): UserPreferences {
    save()
    return model.userPreferencesStore.preferences.first(matches)
}
