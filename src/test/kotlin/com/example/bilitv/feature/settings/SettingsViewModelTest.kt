/*
 * Exercises SettingsViewModel against a real DataStore preference store in a temporary directory
 * and Accounts, a session with two saved accounts. Each test builds its model through viewModel,
 * which waits until the preferences have loaded. Changes go through settle, which waits for each
 * save to finish and fail-free before the next, and the results are read back from the store with
 * stored. Export, import and undo run their suspending snackbar helpers in runBlocking, with a
 * content resolver faked by Robolectric.
 */
package com.example.bilitv.feature.settings

import android.app.Application
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.auth.SavedAccount
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.datastore.UserPreferencesRepository
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.model.NavigationOrder
import com.example.bilitv.core.model.PreferenceResetScope
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoCardSize
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.dynamic.awaitUntil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings jobs through SettingsViewModel.dispatch and the app's DataStore-backed preference store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsViewModelTest {
    /**
     * DataStore runs on this scope; close cancels it before deleting the directory, so every test
     * starts with a new store.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dir = Files.createTempDirectory("prefs").toFile()
    private val store = UserPreferencesRepository(PreferenceDataStoreFactory.create(scope = scope) { File(dir, "user_preferences.preferences_pb") })
    /**
     * The same application context serves the view model, the cache directory and the content
     * resolver.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Two remembered accounts; switching to an unknown one fails. */
    private class Accounts(private val base: FakeSession = FakeSession("1")) : SessionRepository by base {
        // Always offers users 1 and 2, whatever the base session does.
        override val savedAccounts = flowOf(listOf(SavedAccount("1", "user 1", null), SavedAccount("2", "user 2", null)))
        // Switching to "2" logs the base session in as that user. Any other id throws, which leads
        // the view model to fall back to the original account.
        override suspend fun switchAccount(userId: String) = if (userId == "2") base.login(userId) else throw IOException("nav failed")
    }

    @After
    fun close() {
        scope.cancel()
        dir.deleteRecursively()
    }

    /**
     * The view model is returned only after preferencesLoaded, since changes made before that are
     * not applied.
     */
    private fun viewModel(prefs: UserPreferencesStore = store) =
        SettingsViewModel(context, Accounts(), prefs).also { vm -> awaitUntil { vm.uiState.value.preferencesLoaded } }

    /** Dispatches each action once the previous save has been read back. */
    private fun SettingsViewModel.settle(vararg actions: SettingsAction) = actions.forEach {
        // A change dispatched while a save is running is dropped, so each action waits for the one
        // before it, and an error fails the test at once.
        dispatch(it)
        awaitUntil { !uiState.value.preferencesSaving }
        assertNull(uiState.value.preferencesError)
    }

    /**
     * Reads the store itself, not the view model, so the checks see what was written.
     */
    private fun stored(): UserPreferences = runBlocking { store.preferences.first() }

    @Test
    fun appearanceChangesAreStored() {
        viewModel().settle(
            SettingsAction.ChangeThemeMode(ThemeMode.LIGHT),
            SettingsAction.ChangeVideoCardSize(VideoCardSize.LARGE),
            SettingsAction.ToggleCardViewCount,
            SettingsAction.ChangeNavigationOrder(NavigationOrder.VIDEO_FIRST),
        )
        with(stored()) {
            assertEquals(ThemeMode.LIGHT, themeMode)
            assertEquals(VideoCardSize.LARGE, videoCardSize)
            // A single toggle leaves the card view count off, so it starts on.
            assertFalse(showCardViewCount)
            assertEquals(NavigationOrder.VIDEO_FIRST, navigationOrder)
        }
    }

    @Test
    fun playbackDefaultsStoreCodesForTheLabelsShown() {
        val vm = viewModel()
        // Settings shows labels, but the store keeps codes. "720P" is stored as 64, and the
        // play-mode label as "LOOP_LIST", while the view model keeps showing the label "720P".
        vm.settle(
            SettingsAction.ChangeQuality("720P"),
            SettingsAction.ChangeDefaultPlayMode("列表循环"),
            SettingsAction.ChangePlaybackSpeed(1.5f),
            SettingsAction.ToggleResumePlayback,
        )
        with(stored()) {
            assertEquals(64, defaultQuality)
            assertEquals("LOOP_LIST", defaultPlayMode)
            assertEquals(1.5f, playbackSpeed)
            // One toggle turns resume off, so it starts on.
            assertFalse(resumePlayback)
        }
        assertEquals("720P", vm.uiState.value.defaultQuality)
    }

    @Test
    fun controlChangesAreStored() {
        viewModel().settle(
            SettingsAction.ChangeRemoteSeekSeconds(30),
            SettingsAction.ChangeControlsHideSeconds(5),
            SettingsAction.ToggleSimpleKeyMode,
            SettingsAction.ToggleShowBottomProgress,
        )
        with(stored()) {
            assertEquals(30, remoteSeekSeconds)
            assertEquals(5, controlsHideSeconds)
            // After one toggle each, both are true, so simple key mode and bottom progress start
            // off.
            assertTrue(simpleKeyMode)
            assertTrue(showBottomProgress)
        }
    }

    @Test
    fun liveDefaultsAreStored() {
        viewModel().settle(
            SettingsAction.ChangeLiveDefaultQuality(400),
            SettingsAction.ChangeLiveDefaultLineIndex(2),
            SettingsAction.ChangeLiveAspectRatio(VideoAspectRatio.RATIO_16_9),
            SettingsAction.ToggleAutoReconnectLive,
        )
        with(stored()) {
            assertEquals(400, liveDefaultQuality)
            assertEquals(2, liveDefaultLineIndex)
            assertEquals(VideoAspectRatio.RATIO_16_9, liveAspectRatio)
            // One toggle turns auto reconnect off, so it starts on.
            assertFalse(autoReconnectLive)
        }
    }

    @Test
    fun danmakuChangesAreStored() {
        viewModel().settle(
            SettingsAction.ToggleDanmaku,
            SettingsAction.ChangeDanmakuOpacity(0.6f),
            SettingsAction.ChangeDanmakuScreenArea(25),
            SettingsAction.SetDanmakuExactBlockedWords(listOf(" 剧透 ", "剧透", "广告")),
        )
        with(stored()) {
            assertFalse(danmakuEnabled)
            assertEquals(0.6f, danmakuOpacity)
            assertEquals(25, danmakuScreenAreaPercent)
            // Words are trimmed and duplicates removed, keeping first order: " 剧透 " and "剧透"
            // become one entry, ahead of "广告".
            assertEquals(listOf("剧透", "广告"), danmakuExactBlockedWords)
        }
    }

    @Test
    fun subtitleChangesStoreLanguageCodes() {
        viewModel().settle(
            SettingsAction.ChangeSubtitleLang("英文"),
            SettingsAction.ChangeSubtitleSecondaryLang("日文"),
            SettingsAction.ChangeSubtitleFontSize(130),
            SettingsAction.ToggleAiSubtitleAuto,
        )
        with(stored()) {
            // Language labels are stored as locale codes.
            assertEquals("en-US", subtitleLanguage)
            assertEquals("ja-JP", subtitleSecondaryLanguage)
            assertEquals(130, subtitleFontSize)
            assertFalse(aiSubtitleAuto)
        }
    }

    @Test
    fun clearCacheEmptiesOnlyTheChosenCategory() {
        // 2048 bytes in the subtitle cache, reported as 2 KB. The one-byte http cache belongs to
        // another category and must survive.
        val subtitles = File(context.cacheDir, "subtitle_cache").apply { mkdirs(); resolve("a.json").writeText("x".repeat(2048)) }
        val other = File(context.cacheDir, "http_cache").apply { mkdirs(); resolve("b").writeText("y") }
        val vm = viewModel()
        vm.dispatch(SettingsAction.ChangeCacheCategory(CacheCategory.SUBTITLE))
        vm.dispatch(SettingsAction.ClearCache)
        // The message is set when the clearing finishes, so the wait is for its prefix rather than
        // for a save.
        awaitUntil { vm.uiState.value.statusMessage?.startsWith("清理前") == true }
        assertEquals("清理前 2 KB，清理后 0 B，释放 2 KB", vm.uiState.value.statusMessage)
        assertFalse(subtitles.exists())
        assertTrue(other.exists())

        // The image cache limit is an ordinary preference and goes through the same save path.
        vm.settle(SettingsAction.ChangeImageCacheLimitMb(300))
        assertEquals(300, stored().imageCacheLimitMb)
    }

    @Test
    fun resetAsksFirstAndResetsOnlyTheChosenScope() {
        val vm = viewModel()
        vm.settle(SettingsAction.ChangeThemeMode(ThemeMode.LIGHT), SettingsAction.ToggleDanmaku)
        // The scope is chosen before the request; only danmaku settings return to their defaults.
        vm.dispatch(SettingsAction.ChangePreferenceResetScope(PreferenceResetScope.DANMAKU))
        vm.dispatch(SettingsAction.RequestPreferenceReset)
        assertTrue(vm.uiState.value.showPreferenceResetConfirmation)
        vm.dispatch(SettingsAction.CancelPreferenceReset)
        assertFalse(vm.uiState.value.showPreferenceResetConfirmation)
        // Cancelling wrote nothing, so danmaku is still off.
        assertFalse(stored().danmakuEnabled)

        vm.dispatch(SettingsAction.RequestPreferenceReset)
        vm.settle(SettingsAction.ConfirmPreferenceReset)
        assertTrue(stored().danmakuEnabled)
        // The theme lies outside the danmaku scope, so LIGHT survives the reset in both the store
        // and the view model.
        assertEquals(ThemeMode.LIGHT, stored().themeMode)
        assertEquals(ThemeMode.LIGHT, vm.uiState.value.themeMode)
    }

    @Test
    fun exportThenImportShowsAPreviewAndAppliesOnlyOnConfirm() {
        val uri = Uri.parse("content://documents/settings-backup.json")
        val resolver = shadowOf(context.contentResolver)
        val backup = ByteArrayOutputStream()
        // Export writes into backup. The supplier opens backup's current bytes on each read, so
        // both imports read the exported file.
        resolver.registerOutputStream(uri, backup)
        resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(backup.toByteArray()) }
        val vm = viewModel()
        vm.settle(SettingsAction.ChangeThemeMode(ThemeMode.LIGHT))
        val snackbar = SnackbarHostState()
        runBlocking {
            // showSnackbar suspends until the snackbar is dismissed, so the export runs in its own
            // job. The loop waits for the message, dismisses it, and only then joins.
            val export = launch { exportSettings(vm, context, uri, snackbar) }
            while (snackbar.currentSnackbarData == null) delay(5)
            assertEquals("设置备份已导出", snackbar.currentSnackbarData!!.visuals.message)
            snackbar.currentSnackbarData!!.dismiss()
            export.join()
        }
        // After export, the theme and danmaku are both changed, so the backup differs from the
        // store in exactly two fields.
        vm.settle(SettingsAction.ChangeThemeMode(ThemeMode.CLASSIC), SettingsAction.ToggleDanmaku)

        runBlocking { importSettings(context, uri, vm, snackbar) }
        awaitUntil { vm.uiState.value.settingsImportPreview != null }
        // The preview lists only the fields that differ from the current settings.
        assertEquals(listOf("主题", "弹幕"), vm.uiState.value.settingsImportPreview!!.changedFields)
        vm.dispatch(SettingsAction.CancelSettingsImport)
        assertNull(vm.uiState.value.settingsImportPreview)
        // Cancelling the preview leaves the store as it was.
        assertEquals(ThemeMode.CLASSIC, stored().themeMode)

        runBlocking { importSettings(context, uri, vm, snackbar) }
        awaitUntil { vm.uiState.value.settingsImportPreview != null }
        vm.settle(SettingsAction.ConfirmSettingsImport)
        assertEquals(ThemeMode.LIGHT, stored().themeMode)
        assertTrue(stored().danmakuEnabled)
        // Confirming writes both fields back and reports that two groups were imported.
        assertEquals("已导入 2 组设备设置", vm.uiState.value.statusMessage)
    }

    @Test
    fun importRefusesAFileOver64Kb() {
        val uri = Uri.parse("content://documents/huge.json")
        // 64 KiB plus one byte is the smallest size over the limit; the content is just spaces.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64 * 1024 + 1) { ' '.code.toByte() }))
        val vm = viewModel()
        val snackbar = SnackbarHostState()
        runBlocking {
            val import = launch { importSettings(context, uri, vm, snackbar) }
            while (snackbar.currentSnackbarData == null) delay(5)
            assertEquals("读取失败：备份文件超过 64 KB", snackbar.currentSnackbarData!!.visuals.message)
            snackbar.currentSnackbarData!!.dismiss()
            import.join()
        }
        // Drains any pending main-thread update, so a preview that slipped through would be seen
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(vm.uiState.value.settingsImportPreview)
    }

    @Test
    fun aDeletedBlockedWordComesBackOnUndo() {
        val vm = viewModel()
        vm.settle(SettingsAction.SetDanmakuContainsBlockedWords(listOf("剧透", "广告")))
        // The list before the deletion is what the undo puts back.
        val before = vm.uiState.value.danmakuContainsBlockedWords
        val setWords: (List<String>) -> Unit = { vm.dispatch(SettingsAction.SetDanmakuContainsBlockedWords(it)) }
        vm.settle(SettingsAction.SetDanmakuContainsBlockedWords(before - "剧透"))
        assertEquals(listOf("广告"), stored().danmakuContainsBlockedWords)

        val snackbar = SnackbarHostState()
        runBlocking {
            // The helper suspends while the snackbar shows; performAction triggers the undo, which
            // passes the earlier list to setWords.
            val undo = launch { showDeleteUndoSnackbar(snackbar, "剧透", setWords, before) }
            while (snackbar.currentSnackbarData == null) delay(5)
            assertEquals("已删除：剧透", snackbar.currentSnackbarData!!.visuals.message)
            snackbar.currentSnackbarData!!.performAction()
            undo.join()
        }
        // The undo's dispatch starts a save, which must finish before the store is read.
        awaitUntil { !vm.uiState.value.preferencesSaving }
        assertEquals(listOf("剧透", "广告"), stored().danmakuContainsBlockedWords)
    }

    @Test
    fun aFailedReadBlocksChangesUntilRetried() {
        var failing = true
        // Reads fail while failing is set; after that the flow passes the real store through.
        val flaky = object : UserPreferencesStore by store {
            override val preferences = flow {
                if (failing) throw IOException("disk")
                emitAll(store.preferences)
            }
        }
        val vm = SettingsViewModel(context, Accounts(), flaky)
        awaitUntil { vm.uiState.value.preferencesError != null }
        vm.dispatch(SettingsAction.ToggleDanmaku)
        // While the preferences could not be read, the toggle is ignored, and danmakuEnabled keeps
        // its default.
        assertTrue(vm.uiState.value.danmakuEnabled)

        failing = false
        // Retry reads again. Once loaded, a toggle saves normally and turns danmaku off.
        vm.dispatch(SettingsAction.RetryPreferences)
        awaitUntil { vm.uiState.value.preferencesLoaded }
        vm.settle(SettingsAction.ToggleDanmaku)
        assertFalse(stored().danmakuEnabled)
    }

    @Test
    fun switchingAccountsFallsBackOnFailureAndLogoutSignsOut() {
        val vm = viewModel()
        // The saved account list arrives with the loaded preferences, before any action.
        assertEquals(listOf("1", "2"), vm.uiState.value.savedAccounts.map { it.userId })
        vm.dispatch(SettingsAction.SwitchAccount("2"))
        awaitUntil { !vm.uiState.value.isSwitchingAccount }
        assertEquals("已切换账号", vm.uiState.value.statusMessage)
        // A switch to "2" succeeds, and the session's user id follows.
        assertEquals("2", vm.uiState.value.userId)
        vm.dispatch(SettingsAction.DismissStatus)
        assertNull(vm.uiState.value.statusMessage)

        vm.dispatch(SettingsAction.SwitchAccount("3"))
        awaitUntil { !vm.uiState.value.isSwitchingAccount }
        // Switching to an unknown id throws in Accounts, and the view model reports that the
        // original account was restored.
        assertEquals("账号切换失败，原账号已恢复；请重新登录后重试", vm.uiState.value.statusMessage)

        vm.dispatch(SettingsAction.Logout)
        awaitUntil { !vm.uiState.value.isLoggingOut }
        // Logout is finished when isLoggingOut clears, and the session is then logged out.
        assertFalse(vm.uiState.value.isLoggedIn)
    }
}
