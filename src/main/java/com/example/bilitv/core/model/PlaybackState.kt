/*
 * Player states as a sealed interface, so a when over PlaybackState can cover every case without
 * an else branch.
 */
package com.example.bilitv.core.model

sealed interface PlaybackState {
    data object Idle : PlaybackState
    data class Resolving(val contentKey: String) : PlaybackState
    data class Buffering(val positionMs: Long) : PlaybackState
    data class Ready(
        val positionMs: Long,
        val durationMs: Long,
        val playing: Boolean,
        val controlsVisible: Boolean
    ) : PlaybackState
    data class Ended(val durationMs: Long) : PlaybackState
    /**
     * detail defaults to null, so only kind and recoverable must be given.
     */
    data class Error(val kind: String, val recoverable: Boolean, val detail: String? = null) : PlaybackState
}
