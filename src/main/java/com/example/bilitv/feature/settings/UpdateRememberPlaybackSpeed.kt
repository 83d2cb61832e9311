/*
 * Wraps one preference write as a suspend call that passes the flag to
 * UserPreferencesStore.updateRememberPlaybackSpeed.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferencesStore

internal class UpdateRememberPlaybackSpeed(
    private val receiver: UserPreferencesStore
) {
    suspend operator fun invoke(rememberPlaybackSpeed: Boolean) = receiver.updateRememberPlaybackSpeed(rememberPlaybackSpeed)
}
