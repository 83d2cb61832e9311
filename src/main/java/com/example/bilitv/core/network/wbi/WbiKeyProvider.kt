/*
 * Contract for getting WBI keys, optionally forcing a refetch, and for dropping cached keys.
 */
package com.example.bilitv.core.network.wbi

interface WbiKeyProvider {
    suspend fun get(forceRefresh: Boolean = false): WbiKeys
    fun invalidate()
}
