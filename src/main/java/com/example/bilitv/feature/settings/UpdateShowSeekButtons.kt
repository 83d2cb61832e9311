/*
 * Invoking this suspend wrapper forwards the flag to UserPreferencesStore.updateShowSeekButtons
 * and returns its result.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferencesStore

internal class UpdateShowSeekButtons(
    private val receiver: UserPreferencesStore
) {
    suspend operator fun invoke(showSeekButtons: Boolean) = receiver.updateShowSeekButtons(showSeekButtons)
}
