/*
 * Invoking this suspend wrapper forwards the flag to UserPreferencesStore.updateShowBottomProgress
 * and returns its result.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferencesStore

internal class UpdateShowBottomProgress(
    private val receiver: UserPreferencesStore
) {
    suspend operator fun invoke(showBottomProgress: Boolean) = receiver.updateShowBottomProgress(showBottomProgress)
}
