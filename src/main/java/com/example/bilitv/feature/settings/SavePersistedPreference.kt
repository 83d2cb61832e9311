/*
 * Runs write, then suspends until the preferences flow emits a value for which matches is true,
 * and returns that value.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferences
import kotlinx.coroutines.flow.first

private class SavePersistedPreference(
    private val write: suspend () -> Unit,
    private val model: SettingsViewModel,
    private val matches: (UserPreferences) -> Boolean,
) {
    suspend operator fun invoke(): UserPreferences {
        write()
        return model.preferencesRepository.preferences.first(matches)
    }
}
