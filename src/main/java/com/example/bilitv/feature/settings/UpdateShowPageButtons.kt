/*
 * Invoking this suspend wrapper forwards the flag to UserPreferencesStore.updateShowPageButtons
 * and returns its result.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferencesStore

internal class UpdateShowPageButtons(
    private val receiver: UserPreferencesStore
) {
    suspend operator fun invoke(showPageButtons: Boolean) = receiver.updateShowPageButtons(showPageButtons)
}
