package com.example.bilitv.feature.search

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
class SearchScreenTest {
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComposeHostActivityRule()).around(compose)

    @Test
    fun typedKeywordSearchesAndAResultOpensItsDetail() {
        val repository = SearchViewModelTest.FakeSearch()
        val routes = mutableListOf<String>()
        val vm = SearchViewModel(repository, FakeSession("42"))
        compose.setContent { SearchScreen(viewModel = vm, onNavigate = { routes += it }) }

        compose.onNodeWithText("旧的").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("猫")
        compose.onNodeWithText("搜索").performClick()
        compose.onNodeWithText("视频 BVvideo11").performClick()
        assertEquals("猫", repository.requests.single().keyword)
        assertEquals(listOf("detail/BVvideo11"), routes)
    }

    @Test
    fun aHotSearchIsSearchedWhenPicked() {
        val repository = SearchViewModelTest.FakeSearch()
        val vm = SearchViewModel(repository, FakeSession("42"))
        compose.setContent { SearchScreen(viewModel = vm) }

        compose.onNodeWithText("1. 热词").performClick()
        compose.onNodeWithText("视频 BVvideo11").assertExists()
        assertEquals("热词", repository.requests.single().keyword)
    }
}
