/*
 * Invoking this suspend wrapper forwards the flag to UserPreferencesStore.updateSimpleKeyMode and
 * returns its result.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferencesStore

internal class UpdateSimpleKeyMode(
    private val receiver: UserPreferencesStore
) {
    suspend operator fun invoke(simpleKeyMode: Boolean) = receiver.updateSimpleKeyMode(simpleKeyMode)
}
