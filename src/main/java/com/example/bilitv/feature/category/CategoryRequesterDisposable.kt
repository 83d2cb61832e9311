package com.example.bilitv.feature.category

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

class CategoryRequesterDisposable(
    private val registry: MutableMap<String, FocusRequester>,
    private val key: String,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    /**
     * If a newer requester was registered under the same key, it stays when this older effect
     * disposes.
     */
    override fun dispose() {
        // Only unregister if the key still maps to this requester
        if (registry[key] == requester) {
            registry.remove(key)
        }
    }
}
