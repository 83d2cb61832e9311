/*
 * Returns one CookieStoreState per storage identity, creating it on first request.
 */
package com.example.bilitv.core.network

import java.util.WeakHashMap

internal object CookieStoreStateRegistry {
    private val states = WeakHashMap<Any, CookieStoreState>()

    /**
     * WeakHashMap is not thread-safe, so synchronizing keeps getOrPut from creating two states for
     * one key.
     */
    @Synchronized
    fun stateFor(storageIdentity: Any): CookieStoreState = states.getOrPut(storageIdentity) {
        CookieStoreState()
    }
}
