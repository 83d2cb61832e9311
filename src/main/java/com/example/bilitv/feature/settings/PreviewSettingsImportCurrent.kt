/*
 * Returns the current stored preferences by suspending until the repository's preferences flow
 * emits its first value.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferences
import kotlinx.coroutines.flow.first

internal class PreviewSettingsImportCurrent(
    private val model: SettingsViewModel
) {
    suspend fun execute(): UserPreferences = model.preferencesRepository.preferences.first()
}
