/*
 * Suspend storage of playback checkpoints keyed by account and content; the recent-incomplete
 * lookup defaults to a limit of six.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.PlaybackCheckpoint

interface PlaybackCheckpointRepository {
    suspend fun get(accountKey: String, contentKey: String): PlaybackCheckpoint?
    suspend fun getRecentIncomplete(accountKey: String, limit: Int = 6): List<PlaybackCheckpoint>
    suspend fun save(checkpoint: PlaybackCheckpoint)
}
