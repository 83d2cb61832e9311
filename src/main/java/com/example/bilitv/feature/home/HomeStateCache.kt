package com.example.bilitv.feature.home

/**
 * Holds one home UI state snapshot for the whole process; each store replaces it.
 */
object HomeStateCache {
    private var snapshot: HomeUiState? = null

    fun store(state: HomeUiState) {
        snapshot = state
    }

    fun load(accountKey: String): HomeUiState? {
        // A mismatched accountKey returns null without discarding the snapshot.
        return snapshot?.takeIf { it.accountKey == accountKey }
    }

    fun clear() {
        snapshot = null
    }
}
