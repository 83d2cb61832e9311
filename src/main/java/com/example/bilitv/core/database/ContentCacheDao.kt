package com.example.bilitv.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContentCacheDao {
    /**
     * A row with the same cacheKey is replaced whole, including cachedAtEpochMs, which restarts
     * its expiry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(cache: ContentCacheEntity)

    /**
     * Returns null when no row matches. Expired rows are still returned until clearExpired removes
     * them.
     */
    @Query("SELECT * FROM content_cache WHERE cacheKey = :cacheKey")
    suspend fun getByKey(cacheKey: String): ContentCacheEntity?

    @Query("DELETE FROM content_cache WHERE cachedAtEpochMs + ttlMs < :nowMs")
    suspend fun clearExpired(nowMs: Long)
}
