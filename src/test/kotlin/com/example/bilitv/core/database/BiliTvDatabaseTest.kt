/*
 * Opens the Room database through DatabaseModule.provideDatabase, as the app does, and checks
 * three things: upgrading a hand-made version-1 file, trimming search history per account, and
 * dropping expired cache rows. Each test opens its own database and closes it in finally, so a
 * failed assertion still releases it.
 */
package com.example.bilitv.core.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.database.di.DatabaseModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BiliTvDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun version1DatabaseMigratesToTheShippedSchema() = runBlocking {
        // The version-1 table that MIGRATION_1_2 copies from: one checkpoint per content key.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("bilitv_db").apply { parentFile?.mkdirs() }, null).use {
            // The file opened above must be the one provideDatabase uses, or the migration never
            // sees this table and the read below returns null. mkdirs is there because the
            // databases directory may not exist yet.
            it.execSQL(
                "CREATE TABLE playback_checkpoint (contentKey TEXT NOT NULL PRIMARY KEY, positionMs INTEGER NOT NULL, " +
                    "durationMs INTEGER NOT NULL, updatedAtEpochMs INTEGER NOT NULL, completed INTEGER NOT NULL, " +
                    "source TEXT NOT NULL, sessionId TEXT)"
            )
            // One legacy row: BV1 at 5000 of 60000 ms, not completed, source ugc, no session id.
            it.execSQL("INSERT INTO playback_checkpoint VALUES ('BV1', 5000, 60000, 1, 0, 'ugc', NULL)")
            // Room reads SQLite's user_version, so setting it to 1 is what makes the migrations
            // run from version 1.
            it.version = 1
        }

        val db = DatabaseModule.provideDatabase(context)
        try {
            // Opening runs the migrations and the schema check of BiliTvDatabase_Impl.
            val migrated = db.playbackCheckpointDao().getByContentKey("legacy", "BV1")
            // The row is expected under account key legacy, with its position intact and sortOrder
            // 1. The migration must supply both of these, since the version-1 table had neither
            // column.
            assertEquals(5000L, migrated?.positionMs)
            assertEquals(1L, migrated?.sortOrder)
            // This insert fails unless the migrated schema contains the search history table.
            db.searchHistoryDao().insert(SearchHistoryEntity(accountKey = "a", keyword = "k", searchedAtEpochMs = 1))
        } finally {
            db.close()
        }
    }

    @Test
    fun searchHistoryTrimKeepsTheNewestOfOneAccount() = runBlocking {
        val db = DatabaseModule.provideDatabase(context)
        try {
            val dao = db.searchHistoryDao()
            (1..25L).forEach { dao.insert(SearchHistoryEntity(accountKey = "a", keyword = "k$it", searchedAtEpochMs = it)) }
            // One row for account b, older than most of a's rows, which must survive a's trim.
            dao.insert(SearchHistoryEntity(accountKey = "b", keyword = "other", searchedAtEpochMs = 1))

            dao.trimRecent("a")

            val recent = dao.getRecent("a").map { it.keyword }
            // Only a's 12 newest rows remain, k25 down to k14, and getRecent lists them newest
            // first.
            assertEquals((25L downTo 14L).map { "k$it" }, recent)
            assertEquals(listOf("other"), dao.getRecent("b").map { it.keyword })
        } finally {
            db.close()
        }
    }

    @Test
    fun contentCacheClearExpiredDropsOnlyRowsPastTheirTtl() = runBlocking {
        val db = DatabaseModule.provideDatabase(context)
        try {
            val dao = db.contentCacheDao()
            // old expires at 1_000 + 500 = 1_500, before the 2_000 passed below; fresh expires at
            // 6_000, after it.
            dao.upsert(ContentCacheEntity("old", "{}", cachedAtEpochMs = 1_000, ttlMs = 500))
            dao.upsert(ContentCacheEntity("fresh", "{}", cachedAtEpochMs = 1_000, ttlMs = 5_000))

            dao.clearExpired(nowMs = 2_000)

            assertNull(dao.getByKey("old"))
            assertNotNull(dao.getByKey("fresh"))
        } finally {
            db.close()
        }
    }
}
