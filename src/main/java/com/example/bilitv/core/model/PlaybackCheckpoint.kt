/*
 * Records how far playback of one content item reached, with the account defaulting to guest and
 * the season optional.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Default values let serialized payloads that lack accountKey or seasonId still decode.
 */
@Serializable
data class PlaybackCheckpoint(
    val contentKey: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtEpochMs: Long,
    val completed: Boolean,
    val source: String,
    val sessionId: String?,
    val accountKey: String = "guest",
    val seasonId: Long? = null
)
