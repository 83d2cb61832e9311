/*
 * Fills the playback checkpoint table through the DAO's upsert and checks which rows
 * getRecentIncomplete returns for one account. The database is opened in a field, so each fresh
 * JUnit instance gets its own, and @After closes it.
 */
package com.example.bilitv.core.database

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.database.di.DatabaseModule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackCheckpointDaoTest {
    private val db = DatabaseModule.provideDatabase(ApplicationProvider.getApplicationContext())
    private val dao = db.playbackCheckpointDao()

    @After
    fun close() = db.close()

    @Test
    fun recentIncompleteListsNewestStartedUnfinishedOfTheAccount() = runBlocking {
        // The upsert arguments are account, content key, position, duration, update time,
        // completed, source, then two nulls.
        dao.upsert("a", "bv1", 5_000, 60_000, 1, false, "ugc", null, null)
        dao.upsert("a", "bv2", 9_000, 60_000, 2, false, "ugc", null, null)
        dao.upsert("a", "bv3", 60_000, 60_000, 3, true, "ugc", null, null)
        dao.upsert("a", "bv4", 0, 60_000, 4, false, "ugc", null, null)
        dao.upsert("b", "bv5", 1_000, 60_000, 5, false, "ugc", null, null)
        // Saving bv1 again moves it to the front.
        dao.upsert("a", "bv1", 7_000, 60_000, 6, false, "ugc", null, null)

        // Expected result: bv3 is out as completed, bv4 is out at position 0, and bv5 is out as
        // account b's. bv1 (time 6) then comes before bv2 (time 2).
        val recent = dao.getRecentIncomplete("a", 10)

        assertEquals(listOf("bv1", "bv2"), recent.map { it.contentKey })
        // The second upsert replaced bv1's row rather than adding a new one, so its position is
        // the later 7_000.
        assertEquals(7_000L, recent.first().positionMs)
    }
}
