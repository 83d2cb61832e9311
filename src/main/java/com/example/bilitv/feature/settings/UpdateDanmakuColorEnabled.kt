/*
 * Invoking this suspend wrapper forwards the flag to
 * UserPreferencesStore.updateDanmakuColorEnabled and returns its result.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferencesStore

internal class UpdateDanmakuColorEnabled(
    private val receiver: UserPreferencesStore
) {
    suspend operator fun invoke(enabled: Boolean) = receiver.updateDanmakuColorEnabled(enabled)
}
