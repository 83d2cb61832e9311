/*
 * Flow collector that forwards each emitted preferences value to the view model's
 * acceptPreferences, one call per emission.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferences
import kotlinx.coroutines.flow.FlowCollector

private class ReadPreferencesCollector(private val model: SettingsViewModel) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        model.acceptPreferences(value)
    }
}
