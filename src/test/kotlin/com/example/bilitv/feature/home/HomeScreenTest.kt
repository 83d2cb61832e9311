package com.example.bilitv.feature.home

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.browsetest.unused
import com.example.bilitv.feature.browsetest.ComposeHostActivityRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeScreenTest {
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComposeHostActivityRule()).around(compose)

    @After
    fun clearCache() = HomeStateCache.clear()

    @Test
    fun showsTheFeedAndOpensTheClickedCard() {
        val home = HomeViewModelTest.FakeHome()
        val vm = HomeViewModel(home, HomeViewModelTest.FakeCheckpoints(), unused(), FakeSession())
        val routes = mutableListOf<String>()
        compose.setContent { HomeScreen(viewModel = vm, onNavigate = { routes += it }) }

        compose.onNodeWithText("title BV1recommend").performClick()
        assertEquals(listOf("detail/BV1recommend"), routes)

        compose.onNodeWithText("音乐").performClick()
        compose.onNodeWithText("title BV1003-1-1").assertExists()
    }
}
