package com.example.bilitv.feature.settings

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.datastore.UserPreferencesRepository
import com.example.bilitv.feature.browsetest.FakeSession
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A television-sized screen, as the app runs on.
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dir = Files.createTempDirectory("prefs").toFile()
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

        compose.waitUntil(5_000) { vm.uiState.value.preferencesLoaded }
        compose.onNodeWithText("主题").assertExists()
        compose.onNodeWithText("存储").performClick()
        compose.onNodeWithText("恢复默认设置").performClick()
        compose.onNodeWithText("恢复默认设置？").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("恢复默认设置？").assertDoesNotExist()

        compose.onNodeWithText("账号").performClick()
        compose.onNodeWithText("登录").performClick()
        assertEquals(listOf("login"), routes)
    }
}
