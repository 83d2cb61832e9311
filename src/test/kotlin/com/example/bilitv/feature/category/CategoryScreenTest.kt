package com.example.bilitv.feature.category

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class CategoryScreenTest {
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComposeHostActivityRule()).around(compose)

    @Test
    fun showsTheZoneRankingSwitchesZoneAndOpensACard() {
        val repository = CategoryViewModelTest.FakeCategories()
        val routes = mutableListOf<String>()
        val vm = CategoryViewModel(repository)
        compose.setContent { CategoryScreen(viewModel = vm, onVideoClick = { routes += it }) }

        compose.onNodeWithText("title BVrank1").assertExists()
        compose.onNodeWithText("音乐").performClick()
        compose.onNodeWithText("title BVrank3").performClick()
        assertEquals(listOf("ranking 1", "ranking 3"), repository.calls)
        assertEquals(listOf("detail/BVrank3"), routes)
    }

    @Test
    fun theFilterTabOpensThePanelAndApplyLoadsTheDraft() {
        val repository = CategoryViewModelTest.FakeCategories()
        val vm = CategoryViewModel(repository)
        compose.setContent { CategoryScreen(tid = 13, viewModel = vm) }

        compose.onNodeWithText("筛选").performClick()
        compose.onNodeWithText("日本").performClick()
        compose.onNodeWithText("应用并查看").performClick()
        compose.onNodeWithText("title BVfilter1").assertExists()
        assertEquals(mapOf("area" to "2"), repository.filterRequests.single().values)
    }
}
