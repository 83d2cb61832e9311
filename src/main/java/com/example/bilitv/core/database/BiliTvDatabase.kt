/*
 * Declares a Room database at schema version 5 with three tables and one DAO for each.
 * exportSchema makes Room record each version's schema at build time.
 */
package com.example.bilitv.core.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        PlaybackCheckpointEntity::class,
        SearchHistoryEntity::class,
        ContentCacheEntity::class
    ],
    version = 5,
    exportSchema = true
)
abstract class BiliTvDatabase : RoomDatabase() {
    abstract fun playbackCheckpointDao(): PlaybackCheckpointDao
    abstract fun searchHistoryDao(): SearchHistoryDao
    abstract fun contentCacheDao(): ContentCacheDao
}
