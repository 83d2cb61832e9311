/*
 * Returns only the first preferences value the repository emits, suspending until one arrives.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferences
import kotlinx.coroutines.flow.first

internal class ReadInitialPreferences(private val model: SettingsViewModel) {
    suspend operator fun invoke(): UserPreferences = model.preferencesRepository.preferences.first()
}
