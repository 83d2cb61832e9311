/*
 * Adapts a DataStore Preferences flow into a Flow<UserPreferences>: each collect call collects the
 * upstream anew and maps every snapshot through its own new UserPreferencesMappingCollector.
 */
package com.example.bilitv.core.datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class MappedUserPreferencesFlow(
    private val upstream: Flow<Preferences>
) : Flow<UserPreferences> {
    override suspend fun collect(collector: FlowCollector<UserPreferences>) {
        upstream.collect(
            UserPreferencesMappingCollector(
                downstream = collector
            )
        )
    }
}
