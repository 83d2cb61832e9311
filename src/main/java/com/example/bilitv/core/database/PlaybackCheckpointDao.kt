/*
 * Room DAO for playback checkpoints, with every query scoped by accountKey except clearAll. Writes
 * go through one upsert that stamps the row with the next table-wide sortOrder, and the recent
 * list ranks unfinished rows by that stamp.
 */
package com.example.bilitv.core.database

import androidx.room.Dao
import androidx.room.Query

@Dao
interface PlaybackCheckpointDao {
    @Query("SELECT * FROM playback_checkpoint WHERE accountKey = :accountKey AND contentKey = :contentKey")
    suspend fun getByContentKey(accountKey: String, contentKey: String): PlaybackCheckpointEntity?

    @Query(
        """
            SELECT * FROM playback_checkpoint
            WHERE accountKey = :accountKey AND completed = 0 AND positionMs > 0
            ORDER BY sortOrder DESC, updatedAtEpochMs DESC
            LIMIT :limit
        """,
    )
    /**
     * Skips completed rows and rows whose positionMs is 0 or less; rows with equal sortOrder fall
     * back to updatedAtEpochMs.
     */
    suspend fun getRecentIncomplete(accountKey: String, limit: Int): List<PlaybackCheckpointEntity>

    /**
     * An aggregate SELECT with no GROUP BY returns one row even on an empty table, so the first
     * upsert gets sortOrder 1 and each later one gets the current maximum plus 1.
     */
    @Query(
        """
            INSERT OR REPLACE INTO playback_checkpoint
            (accountKey, contentKey, positionMs, durationMs, updatedAtEpochMs, completed,
             source, sessionId, seasonId, sortOrder)
            SELECT :accountKey, :contentKey, :positionMs, :durationMs, :updatedAtEpochMs,
                   :completed, :source, :sessionId, :seasonId,
                   COALESCE(MAX(sortOrder), 0) + 1
            FROM playback_checkpoint
        """,
    )
    suspend fun upsert(
        accountKey: String,
        contentKey: String,
        positionMs: Long,
        durationMs: Long,
        updatedAtEpochMs: Long,
        completed: Boolean,
        source: String,
        sessionId: String?,
        seasonId: Long?,
    )

    @Query("DELETE FROM playback_checkpoint WHERE accountKey = :accountKey")
    suspend fun clearAccount(accountKey: String)

    @Query("DELETE FROM playback_checkpoint")
    suspend fun clearAll()
}
