/*
 * Invoking this suspend wrapper forwards the flag to UserPreferencesStore.updateShowDanmakuButton
 * and returns its result.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferencesStore

internal class UpdateShowDanmakuButton(
    private val receiver: UserPreferencesStore
) {
    suspend operator fun invoke(showDanmakuButton: Boolean) = receiver.updateShowDanmakuButton(showDanmakuButton)
}
