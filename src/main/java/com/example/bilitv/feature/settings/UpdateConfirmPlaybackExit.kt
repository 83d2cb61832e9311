/*
 * Wraps one preference write as a suspend call that passes the flag to
 * UserPreferencesStore.updateConfirmPlaybackExit.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferencesStore

internal class UpdateConfirmPlaybackExit(
    private val receiver: UserPreferencesStore
) {
    suspend operator fun invoke(confirmPlaybackExit: Boolean) = receiver.updateConfirmPlaybackExit(confirmPlaybackExit)
}
