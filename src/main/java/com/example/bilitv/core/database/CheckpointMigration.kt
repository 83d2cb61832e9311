/*
 * Hand-written Room migrations that step the schema from version 1 to version 5, one version at a
 * time. Each step must leave its tables exactly as BiliTvDatabase_Impl validates them, including
 * default text and index names. They run in version order, so each step can rely on the columns
 * added by the steps before it.
 */
package com.example.bilitv.core.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Rebuilds playback_checkpoint because SQLite's ALTER TABLE cannot change a primary key. The new
 * table adds accountKey to the key, and the two later tables are created if they are absent.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS playback_checkpoint_new (
                accountKey TEXT NOT NULL,
                contentKey TEXT NOT NULL,
                positionMs INTEGER NOT NULL,
                durationMs INTEGER NOT NULL,
                updatedAtEpochMs INTEGER NOT NULL,
                completed INTEGER NOT NULL,
                source TEXT NOT NULL,
                sessionId TEXT,
                PRIMARY KEY(accountKey, contentKey)
            )
            """.trim()
        )
        // Every existing checkpoint is copied under the account key 'legacy', keeping the old
        // contentKey and other fields unchanged.
        db.execSQL(
            """
            INSERT INTO playback_checkpoint_new
                (accountKey, contentKey, positionMs, durationMs, updatedAtEpochMs, completed, source, sessionId)
                SELECT 'legacy', contentKey, positionMs, durationMs, updatedAtEpochMs, completed, source, sessionId
                FROM playback_checkpoint
            """.trim()
        )
        // The drop has to follow the copy, and the rename has to come last so the final table
        // carries the name the entity expects.
        db.execSQL("DROP TABLE playback_checkpoint")
        db.execSQL("ALTER TABLE playback_checkpoint_new RENAME TO playback_checkpoint")

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS search_history (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                keyword TEXT NOT NULL,
                searchedAtEpochMs INTEGER NOT NULL
            )
            """.trim()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS content_cache (
                cacheKey TEXT NOT NULL PRIMARY KEY,
                contentJson TEXT NOT NULL,
                cachedAtEpochMs INTEGER NOT NULL,
                ttlMs INTEGER NOT NULL
            )
            """.trim()
        )
    }
}

/**
 * Adds seasonId as a nullable column, so existing rows read back null.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE playback_checkpoint ADD COLUMN seasonId INTEGER")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite refuses ADD COLUMN ... NOT NULL without a default, and validation expects exactly
        // DEFAULT 0 here.
        db.execSQL("ALTER TABLE playback_checkpoint ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
        // Copies each row's rowid into sortOrder so existing checkpoints keep their insertion
        // order; rows with rowid 1, 2 and 3 get sortOrder 1, 2 and 3.
        db.execSQL("UPDATE playback_checkpoint SET sortOrder = rowid")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_playback_checkpoint_sort_order ON playback_checkpoint(sortOrder)")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing searches are all attributed to the 'legacy' account. The DEFAULT text must stay
        // 'legacy' to match schema validation.
        db.execSQL("ALTER TABLE search_history ADD COLUMN accountKey TEXT NOT NULL DEFAULT 'legacy'")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_search_history_accountKey_searchedAtEpochMs ON search_history(accountKey, searchedAtEpochMs)")
    }
}
