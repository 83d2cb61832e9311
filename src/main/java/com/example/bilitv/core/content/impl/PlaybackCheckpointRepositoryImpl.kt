package com.example.bilitv.core.content.impl

import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.database.PlaybackCheckpointDao
import com.example.bilitv.core.database.PlaybackCheckpointEntity
import com.example.bilitv.core.model.PlaybackCheckpoint

import javax.inject.Inject

class PlaybackCheckpointRepositoryImpl @Inject constructor(
    private val checkpointDao: PlaybackCheckpointDao,
) : PlaybackCheckpointRepository {
    /**
     * Returns null when no row exists for this account and content.
     */
    override suspend fun get(
        accountKey: String,
        contentKey: String,
    ): PlaybackCheckpoint? = checkpointDao.getByContentKey(
        accountKey = accountKey,
        contentKey = contentKey,
    )?.toDomain()

    /**
     * A zero or negative limit throws IllegalArgumentException before the DAO is queried, so
     * callers must ask for at least one row.
     */
    override suspend fun getRecentIncomplete(accountKey: String, limit: Int): List<PlaybackCheckpoint> {
        require(limit > 0) { "limit must be positive" }
        return checkpointDao.getRecentIncomplete(accountKey = accountKey, limit = limit)
            .map { it.toDomain() }
    }

    override suspend fun save(checkpoint: PlaybackCheckpoint) {
        checkpointDao.upsert(
            accountKey = checkpoint.accountKey,
            contentKey = checkpoint.contentKey,
            positionMs = checkpoint.positionMs,
            durationMs = checkpoint.durationMs,
            updatedAtEpochMs = checkpoint.updatedAtEpochMs,
            completed = checkpoint.completed,
            source = checkpoint.source,
            sessionId = checkpoint.sessionId,
            seasonId = checkpoint.seasonId,
        )
    }

    /**
     * Copies every entity field by name, including accountKey and seasonId, so a new column must
     * be added both here and in save to survive a round trip.
     */
    private fun PlaybackCheckpointEntity.toDomain(): PlaybackCheckpoint =
        PlaybackCheckpoint(
            contentKey = contentKey,
            positionMs = positionMs,
            durationMs = durationMs,
            updatedAtEpochMs = updatedAtEpochMs,
            completed = completed,
            source = source,
            sessionId = sessionId,
            accountKey = accountKey,
            seasonId = seasonId,
        )
}
