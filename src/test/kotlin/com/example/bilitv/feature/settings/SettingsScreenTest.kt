/*
 * Renders SettingsScreen in a television-sized activity, backed by a real DataStore preference
 * store in a temporary directory. It clicks through the groups, the reset confirmation, the login
 * route, stepped settings, and export and import through a document picker faked by Robolectric.
 * The view model's reads and writes return through the main looper, so idleUntil drains that
 * looper on each check. Saves must finish one at a time before the next click.
 */
package com.example.bilitv.feature.settings

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.datastore.UserPreferencesRepository
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.UiTextSize
import com.example.bilitv.feature.browsetest.FakeSession
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A television-sized screen, as the app runs on.
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The IO scope runs DataStore, and close cancels it before the temporary directory is deleted.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dir = Files.createTempDirectory("prefs").toFile()
    /**
     * The file lives in a directory made for this test, so no stored preferences carry over
     * between tests.
     */
    private val store = UserPreferencesRepository(PreferenceDataStoreFactory.create(scope = scope) { File(dir, "user_preferences.preferences_pb") })

    @After
    fun close() {
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun opensOnTheGroupsAsksBeforeAResetAndSendsGuestsToLogin() {
        val routes = mutableListOf<String>()
        val vm = SettingsViewModel(ApplicationProvider.getApplicationContext(), FakeSession(), store)
        compose.setContent { SettingsScreen(onNavigate = { routes += it }, viewModel = vm) }

        // The groups are only checked after the stored preferences have been read.
        compose.waitUntil(5_000) { vm.uiState.value.preferencesLoaded }
        compose.onNodeWithText("主题").assertExists()
        compose.onNodeWithText("存储").performClick()
        compose.onNodeWithText("恢复默认设置").performClick()
        // Reset asks first; cancelling removes the question without resetting.
        compose.onNodeWithText("恢复默认设置？").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("恢复默认设置？").assertDoesNotExist()

        compose.onNodeWithText("账号").performClick()
        compose.onNodeWithText("登录").performClick()
        // The session is a guest, so the login entry under the account group navigates to the
        // login route.
        assertEquals(listOf("login"), routes)
    }

    @Test
    fun textSizeStepsUpAndTheLiveLineIsStoredAsLabelled() {
        val vm = SettingsViewModel(ApplicationProvider.getApplicationContext(), FakeSession(), store)
        compose.setContent { SettingsScreen(viewModel = vm) }
        // Draining the main looper on every check lets results from the store reach the view model
        // while waiting.
        fun idleUntil(done: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
        idleUntil { vm.uiState.value.preferencesLoaded }

        // One click moves the text size a single step, to the entry labelled large.
        compose.onNodeWithText("文字大小").performClick()
        // A click while a save runs is dropped, so each one waits for the save before it.
        idleUntil { !vm.uiState.value.preferencesSaving }
        compose.onNodeWithText("大").assertExists()
        compose.onNodeWithText("直播").performClick()
        // 0 is automatic, so the second click lands on the second line.
        repeat(2) {
            compose.onNodeWithText("直播线路").performClick()
            idleUntil { !vm.uiState.value.preferencesSaving }
        }
        compose.onNodeWithText("线路2").assertExists()

        // The stored values match the labels shown: LARGE and line index 2.
        idleUntil { runBlocking { store.preferences.first() }.let { it.uiTextSize == UiTextSize.LARGE && it.liveDefaultLineIndex == 2 } }
    }

    @Test
    fun exportAndImportGoThroughTheDocumentPicker() {
        val vm = SettingsViewModel(ApplicationProvider.getApplicationContext(), FakeSession(), store)
        compose.setContent { SettingsScreen(viewModel = vm) }
        // The main looper carries the store's reads and writes back to the model.
        fun idleUntil(done: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
        // One document serves both directions: export writes into backup, and each opening for
        // reading supplies whatever bytes backup holds at that moment.
        val uri = Uri.parse("content://documents/settings-backup.json")
        val backup = ByteArrayOutputStream()
        val resolver = shadowOf(compose.activity.contentResolver)
        resolver.registerOutputStream(uri, backup)
        resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(backup.toByteArray()) }
        // The picker answers with the chosen document.
        fun pick(action: String, click: String) {
            compose.onNodeWithText("存储").performClick()
            compose.onNodeWithText(click).performClick()
            // The click must have started the picker with the given action; the result then
            // returns the document's uri as if the user had chosen it.
            val request = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        idleUntil { vm.uiState.value.preferencesLoaded }
        compose.onNodeWithText("主题").performClick()
        // The theme must be LIGHT and saved before export, so that the export holds LIGHT.
        idleUntil { vm.uiState.value.themeMode == ThemeMode.LIGHT && !vm.uiState.value.preferencesSaving }

        pick(Intent.ACTION_CREATE_DOCUMENT, "导出设置")
        // The export is done once bytes arrive in backup.
        idleUntil { backup.size() > 0 }
        compose.onNodeWithText("通用").performClick()
        compose.onNodeWithText("主题").performClick()
        // Another click moves the theme away from LIGHT, so the import has something to change
        // back.
        idleUntil { vm.uiState.value.themeMode != ThemeMode.LIGHT && !vm.uiState.value.preferencesSaving }
        pick(Intent.ACTION_OPEN_DOCUMENT, "导入设置")
        // Import first shows a preview; the stored values change only after the import button is
        // pressed.
        idleUntil { vm.uiState.value.settingsImportPreview != null }
        compose.onNodeWithText("导入").performClick()

        idleUntil { vm.uiState.value.themeMode == ThemeMode.LIGHT }
    }
}
