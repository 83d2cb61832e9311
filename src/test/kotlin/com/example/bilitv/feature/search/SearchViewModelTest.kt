package com.example.bilitv.feature.search

import com.example.bilitv.core.content.HotSearchItem
import com.example.bilitv.core.content.SearchRepository
import com.example.bilitv.core.model.CreatorKind
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.SearchItem
import com.example.bilitv.core.model.SearchRequest
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.model.SearchSuggestion
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.browsetest.MainDispatcherRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.junit.runner.RunWith
import android.app.Application

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    class FakeSearch : SearchRepository {
        val history = mutableMapOf("42" to mutableListOf("旧的"), "7" to mutableListOf("七"))
        val suggestionQueries = mutableListOf<String>()
        val requests = mutableListOf<SearchRequest>()
        var hotCalls = 0
        override fun suggestions(query: String): Flow<List<SearchSuggestion>> {
            suggestionQueries += query
            return flowOf(listOf(SearchSuggestion("$query 建议", "")))
        }
        // Pages 1 and 2 have results; page 2 names itself as the next page, which ends paging.
        override suspend fun searchPage(request: SearchRequest): PageResult<SearchResult> {
            requests += request
            val items = (1..2).map { video("BV${request.searchType}${request.page}$it") }
            return PageResult(items, "2", true)
        }
        override suspend fun recentSearches(expectedAccountKey: String) = history[expectedAccountKey].orEmpty().toList()
        override suspend fun recordSearch(keyword: String, expectedAccountKey: String) {
            history.getOrPut(expectedAccountKey) { mutableListOf() }.add(0, keyword)
        }
        override suspend fun deleteSearchHistoryKeyword(keyword: String, expectedAccountKey: String) =
            history[expectedAccountKey]!!.remove(keyword)
        override suspend fun clearSearchHistory(expectedAccountKey: String): Boolean {
            history[expectedAccountKey]!!.clear()
            return true
        }
        override suspend fun hotSearches(): List<HotSearchItem> {
            hotCalls += 1
            return listOf(HotSearchItem("热词", "热词", "", 1))
        }
    }

    private val repository = FakeSearch()
    private val session = FakeSession("42")

    private fun TestScope.viewModel() = SearchViewModel(repository, session).also { advanceUntilIdle() }

    private fun TestScope.submit(vm: SearchViewModel, query: String) {
        vm.dispatch(SearchAction.QueryChanged(query))
        vm.dispatch(SearchAction.Submit)
        advanceUntilIdle()
    }

    @Test
    fun suggestionsAreAskedOnceForTheLatestQueryAfterTheDebounce() = runTest(main.dispatcher) {
        val vm = viewModel()
        vm.dispatch(SearchAction.QueryChanged("a"))
        advanceTimeBy(100)
        vm.dispatch(SearchAction.QueryChanged("ab"))
        advanceUntilIdle()
        assertEquals(listOf("ab"), repository.suggestionQueries)
        assertEquals(listOf("ab 建议"), vm.uiState.value.suggestions.map { it.keyword })
    }

    @Test
    fun hotSearchesLoadOnOpenAndOnRefresh() = runTest(main.dispatcher) {
        val vm = viewModel()
        assertEquals(listOf("热词"), vm.hotSearches.value.map { it.keyword })
        vm.dispatch(SearchAction.RefreshHotSearches)
        advanceUntilIdle()
        assertEquals(2, repository.hotCalls)
        assertFalse(vm.hotSearchesLoading.value)
    }

    @Test
    fun submitSearchesRecordsTheKeywordAndLoadMoreEndsWhenThePageStopsAdvancing() = runTest(main.dispatcher) {
        val vm = viewModel()
        submit(vm, "猫")
        assertEquals(listOf("猫", "旧的"), vm.uiState.value.recentQueries)
        assertTrue(vm.uiState.value.hasMore)

        vm.dispatch(SearchAction.LoadMore)
        advanceUntilIdle()
        vm.dispatch(SearchAction.LoadMore)
        advanceUntilIdle()
        assertEquals(listOf(1, 2), repository.requests.map { it.page })
        assertEquals(4, vm.uiState.value.results.size)
        assertFalse(vm.uiState.value.hasMore)

        vm.dispatch(SearchAction.CategoryChanged(SearchCategory.BANGUMI))
        advanceUntilIdle()
        assertEquals(SearchRequest("猫", "media_bangumi", 1, ""), repository.requests.last())
    }

    @Test
    fun historyBelongsToTheAccountAndCanBeDeletedOrCleared() = runTest(main.dispatcher) {
        val vm = viewModel()
        submit(vm, "猫")
        vm.dispatch(SearchAction.DeleteHistoryKeyword("旧的"))
        advanceUntilIdle()
        assertEquals(listOf("猫"), vm.uiState.value.recentQueries)

        session.login("7")
        advanceUntilIdle()
        assertEquals(listOf("七"), vm.uiState.value.recentQueries)
        vm.dispatch(SearchAction.ClearHistory)
        advanceUntilIdle()
        assertTrue(vm.uiState.value.recentQueries.isEmpty())
        assertEquals(listOf("猫"), repository.history["42"])

        vm.dispatch(SearchAction.Clear)
        assertEquals("", vm.uiState.value.query)
    }

    @Test
    fun resultsOpenTheirDetailSpaceOrLiveRoom() {
        val live = SearchResult.Creator(5, "主播", "", "", 1, 1, CreatorKind.LIVE, liveRoomId = 99, liveStatus = 1)
        assertEquals("liveplayer/99?title=%E4%B8%BB%E6%92%AD", searchResultRoute(live))
        assertTrue(searchResultRoute(live.copy(liveStatus = 0))!!.startsWith("space/5?"))
        assertEquals("detail/pgc/3", searchResultRoute(SearchResult.Video(SearchItem("", "番", "", "", 0, "", seasonId = 3))))
    }

    private companion object {
        fun video(bvid: String) = SearchResult.Video(SearchItem(bvid, "视频 $bvid", "", "", 0, "up"))
    }
}
