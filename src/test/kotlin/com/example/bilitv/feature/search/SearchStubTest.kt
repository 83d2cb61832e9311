/*
 * Runs SearchViewModel against the BrowseStubApp's search repository and session. It covers hot
 * searches and suggestions, results for each category, search history kept per account, and
 * SearchScreen in a compose rule, where typing, submitting and clicking a result must produce a
 * navigation route. Every wait goes through awaitMain on uiState or hotSearches, and stop shuts
 * the app down after each test.
 */
package com.example.bilitv.feature.search

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.bilitv.feature.browsetest.BrowseStubApp
import com.example.bilitv.feature.browsetest.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchStubTest {
    @get:Rule val compose = createComposeRule()
    private val app = BrowseStubApp()

    @After
    fun stop() = app.stop()

    /**
     * Shares app.search and app.session, so the login and logout in historyIsKeptPerAccount change
     * which history the view model shows.
     */
    private fun viewModel() = SearchViewModel(app.search, app.session)

    private fun SearchViewModel.submit(query: String) {
        dispatch(SearchAction.QueryChanged(query))
        dispatch(SearchAction.Submit)
        // The wait needs loading finished and at least one result, so a query with no results
        // would never satisfy it.
        awaitMain("results of $query") { !uiState.value.loading && uiState.value.results.isNotEmpty() }
    }

    @Test
    fun typingSuggestsKeywordsAndOpeningShowsHotSearches() {
        val vm = viewModel()
        awaitMain("hot searches") { vm.hotSearches.value.isNotEmpty() }
        assertEquals("番茄炒蛋", vm.hotSearches.value.first().keyword)
        vm.dispatch(SearchAction.QueryChanged("猫咪"))
        awaitMain("suggestions") { vm.uiState.value.suggestions.isNotEmpty() }
        assertEquals("猫咪", vm.uiState.value.suggestions.first().keyword)
    }

    @Test
    fun searchingListsResultsPerCategoryAndALiveCreatorOpensTheRoom() {
        val vm = viewModel()
        vm.submit("猫")
        assertEquals("猫咪的一天", vm.uiState.value.results.first().title)
        vm.dispatch(SearchAction.CategoryChanged(SearchCategory.LIVE_USER))
        // Changing the category searches again, so the test waits for the new first result rather
        // than reading it at once.
        awaitMain("live creators") { vm.uiState.value.results.firstOrNull()?.title == "猫咪日记" }
        // The route carries the room id and the creator's title, percent-encoded as UTF-8.
        assertEquals("liveplayer/21004?title=%E7%8C%AB%E5%92%AA%E6%97%A5%E8%AE%B0", searchResultRoute(vm.uiState.value.results.first()))
    }

    @Test
    fun historyIsKeptPerAccount() {
        val vm = viewModel()
        vm.submit("猫")
        // The guest's history holds the first query.
        awaitMain("guest history") { vm.uiState.value.recentQueries == listOf("猫") }

        app.login()
        // After login the account starts with an empty history instead of the guest's.
        awaitMain("account history") { vm.uiState.value.recentQueries.isEmpty() }
        vm.submit("黑洞")
        vm.submit("吉他")
        // The newest query comes first.
        awaitMain("account history") { vm.uiState.value.recentQueries == listOf("吉他", "黑洞") }
        vm.dispatch(SearchAction.DeleteHistoryKeyword("黑洞"))
        awaitMain("deleted keyword") { vm.uiState.value.recentQueries == listOf("吉他") }

        runBlocking { app.session.logout() }
        // Logging out brings back the guest history recorded before the login.
        awaitMain("guest history again") { vm.uiState.value.recentQueries == listOf("猫") }
        vm.dispatch(SearchAction.ClearHistory)
        awaitMain("cleared history") { vm.uiState.value.recentQueries.isEmpty() }
        vm.dispatch(SearchAction.Clear)
        // Clear resets the query at once, with no wait.
        assertEquals("", vm.uiState.value.query)
    }

    @Test
    fun theScreenSearchesTheTypedKeywordAndOpensAResult() {
        val vm = viewModel()
        val routes = mutableListOf<String>()
        compose.setContent { SearchScreen(viewModel = vm, onNavigate = { routes += it }) }
        compose.onNode(hasSetTextAction()).performTextInput("猫")
        // Clicking the search button submits whatever the text field holds.
        compose.onNodeWithText("搜索").performClick()
        awaitMain("screen data") { vm.uiState.value.results.isNotEmpty() }

        compose.onNodeWithText("猫咪的一天").performClick()
        // Clicking a video result sends exactly one route, built from its bvid.
        assertEquals(listOf("detail/BV1najBtSQFV"), routes)
    }
}
