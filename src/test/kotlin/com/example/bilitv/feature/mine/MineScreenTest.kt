package com.example.bilitv.feature.mine

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.browsetest.ComposeHostActivityRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MineScreenTest {
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComposeHostActivityRule()).around(compose)

    @Test
    fun showsHistorySwitchesToFavoritesAndOpensAnItem() {
        val account = MineViewModelTest.FakeAccount()
        val routes = mutableListOf<String>()
        val vm = MineViewModel(FakeSession("42"), account)
        compose.setContent { MineScreen(viewModel = vm, onVideoClick = { routes += it }) }

        compose.onNodeWithText("title BVh1").performClick()
        compose.onNodeWithText("收藏").performClick()
        compose.onNodeWithText("动画 (1)").performClick()
        assertEquals(listOf("folders", "favorites 10 null", "favorites 20 null"), account.calls.dropWhile { it == "history null" })
        assertEquals(listOf("detail/BVh1"), routes)
    }

    @Test
    fun loggedOutUsersAreAskedToLogIn() {
        val routes = mutableListOf<String>()
        val vm = MineViewModel(FakeSession(), MineViewModelTest.FakeAccount())
        compose.setContent { MineScreen(viewModel = vm, onVideoClick = { routes += it }) }

        compose.onNodeWithText("请先登录查看内容").assertExists()
        compose.onNodeWithText("点击登录").performClick()
        assertEquals(listOf("login"), routes)
    }
}
