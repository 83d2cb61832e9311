/*
 * Runs UserPreferencesRepository over a real Preferences DataStore file in a temp directory. It
 * checks that writes read back through the preferences flow with clamping, cleanup and fallbacks
 * applied. Scoped resets, whole-snapshot replace and the imageCacheQuotaBytes function are checked
 * too. Each test instance has its own scope and directory, cancelled and deleted in @After.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.bilitv.core.model.PreferenceResetScope
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.VideoCardSize
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserPreferencesRepositoryTest {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dir = Files.createTempDirectory("prefs").toFile()
    /**
     * The store is handed to the repository and also edited directly below, to plant a value the
     * repository itself would not write.
     */
    private val store = PreferenceDataStoreFactory.create(scope = scope) { File(dir, "user_preferences.preferences_pb") }
    private val repository = UserPreferencesRepository(store)

    @After
    fun close() {
        // Cancelling the scope stops the DataStore before its file is deleted.
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun updatesReadBackWithTheirBoundsAndFallbacks() = runBlocking {
        repository.updateThemeMode(ThemeMode.LIGHT)
        repository.updateDanmakuSizeScale(3f)
        repository.updateDanmakuScreenArea(5)
        repository.updateImageCacheLimitMb(300)
        repository.updateRemoteSeekSeconds(20)
        repository.updateDanmakuExactBlockedWords(listOf(" spoiler ", "SPOILER", "", "ad"))
        // A name no constant has falls back to the default.
        store.edit { it[stringPreferencesKey("video_card_size")] = "HUGE" }

        val prefs = repository.preferences.first()

        assertEquals(ThemeMode.LIGHT, prefs.themeMode)
        // Read back: size scale 3 comes back as 2, screen area 5 as 12, cache limit 300 unchanged,
        // and seek 20 as 10.
        assertEquals(2f, prefs.danmakuSizeScale)
        assertEquals(12, prefs.danmakuScreenAreaPercent)
        assertEquals(300, prefs.imageCacheLimitMb)
        assertEquals(10, prefs.remoteSeekSeconds)
        // Words are trimmed and blanks are dropped. SPOILER is removed as a case-insensitive
        // repeat of spoiler, and the first spelling is kept.
        assertEquals(listOf("spoiler", "ad"), prefs.danmakuExactBlockedWords)
        assertEquals(VideoCardSize.STANDARD, prefs.videoCardSize)

        repository.updateImageCacheLimitMb(200)
        // A limit of 200 is not kept and reads back as 0, the automatic setting in
        // imageCacheQuotaBytes.
        assertEquals(0, repository.preferences.first().imageCacheLimitMb)
    }

    @Test
    fun resetClearsOnlyItsScopeAndAllClearsEverything() = runBlocking {
        repository.updateDanmakuEnabled(false)
        repository.updateDanmakuOpacity(0.5f)
        repository.updateThemeMode(ThemeMode.CLASSIC)

        repository.resetPreferences(PreferenceResetScope.DANMAKU)
        val afterDanmaku = repository.preferences.first()
        // A DANMAKU reset puts the danmaku fields back to the UserPreferences() defaults but
        // leaves the theme alone.
        assertEquals(UserPreferences().danmakuEnabled, afterDanmaku.danmakuEnabled)
        assertEquals(UserPreferences().danmakuOpacity, afterDanmaku.danmakuOpacity)
        assertEquals(ThemeMode.CLASSIC, afterDanmaku.themeMode)

        repository.resetPreferences(PreferenceResetScope.ALL)
        assertEquals(UserPreferences(), repository.preferences.first())
    }

    @Test
    fun replaceWritesEveryFieldOfTheSnapshot() = runBlocking {
        // Non-default values span theme, coins, playback, blocked words, subtitles and live, so
        // any of these fields left out of the write would show as a mismatch.
        val imported = UserPreferences(
            themeMode = ThemeMode.SYSTEM,
            defaultCoinNumber = 5,
            playbackSpeed = 1.5f,
            danmakuContainsBlockedWords = listOf("剧透"),
            subtitleBackgroundAlpha = 0.3f,
            liveDefaultLineIndex = 2,
        )

        repository.replacePreferences(imported)

        // The coin count is clamped to 1..2 on the way in.
        assertEquals(imported.copy(defaultCoinNumber = 2), repository.preferences.first())
    }

    @Test
    fun imageCacheQuotaFollowsTheLimitAndTheFreeSpace() {
        val mb = 1024L * 1024L
        // Even with a 500 MB limit, 99 MB free gives no quota; a tenth of it would be 9.9 MB.
        assertNull(imageCacheQuotaBytes(configuredLimitMb = 500, usableBytes = 99 * mb))
        // 500 MB asked with 1 GB free is capped at a tenth of the free space.
        assertEquals(1024 * mb / 10, imageCacheQuotaBytes(configuredLimitMb = 500, usableBytes = 1024 * mb))
        // Automatic: a fiftieth of the free space, at most 250 MB, and nothing under 10 MB.
        assertEquals(5L * 1024 * mb / 50, imageCacheQuotaBytes(configuredLimitMb = 0, usableBytes = 5L * 1024 * mb))
        // 20 GB free would give 409.6 MB automatically, so the 250 MB ceiling applies.
        assertEquals(250 * mb, imageCacheQuotaBytes(configuredLimitMb = 0, usableBytes = 20L * 1024 * mb))
        // 200 MB free would give 4 MB automatically, under the 10 MB floor, so there is no quota.
        assertNull(imageCacheQuotaBytes(configuredLimitMb = 0, usableBytes = 200 * mb))
    }
}
