/*
 * Checks SearchViewModel paging against PagingSearch, a repository that records each request and
 * returns two results per page while always naming "2" as the next page. Time runs on
 * MainDispatcherRule's test dispatcher, so advanceUntilIdle after each dispatch finishes the work
 * it started. Every repository member the view model uses is overridden; the rest come from
 * unused().
 */
package com.example.bilitv.feature.search

import android.app.Application
import com.example.bilitv.core.content.HotSearchItem
import com.example.bilitv.core.content.SearchRepository
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.SearchItem
import com.example.bilitv.core.model.SearchRequest
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.browsetest.MainDispatcherRule
import com.example.bilitv.feature.browsetest.unused
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    /** Pages 1 and 2 have results; page 2 names itself as the next page, which ends paging. */
    class PagingSearch : SearchRepository by unused() {
        // Every searchPage call is recorded, so the test can check which pages and categories were
        // asked for.
        val requests = mutableListOf<SearchRequest>()
        override suspend fun searchPage(request: SearchRequest): PageResult<SearchResult> {
            requests += request
            // Ids join the page and the item number, so page 1 gives BV11 and BV12 and page 2
            // gives BV21 and BV22.
            val items = (1..2).map { SearchResult.Video(SearchItem("BV${request.page}$it", "视频", "", "", 0, "up")) }
            return PageResult(items, "2", true)
        }
        override suspend fun recentSearches(expectedAccountKey: String) = emptyList<String>()
        override suspend fun recordSearch(keyword: String, expectedAccountKey: String) = Unit
        override suspend fun hotSearches() = emptyList<HotSearchItem>()
    }

    private val repository = PagingSearch()

    /**
     * advanceUntilIdle lets the loads started by the constructor, such as history and hot
     * searches, finish before the test dispatches.
     */
    private fun TestScope.viewModel() = SearchViewModel(repository, FakeSession()).also { advanceUntilIdle() }

    private fun TestScope.submit(vm: SearchViewModel, query: String) {
        vm.dispatch(SearchAction.QueryChanged(query))
        vm.dispatch(SearchAction.Submit)
        advanceUntilIdle()
    }

    @Test
    fun loadMoreEndsWhenThePageStopsAdvancingAndACategoryChangeSearchesAgain() = runTest(main.dispatcher) {
        val vm = viewModel()
        submit(vm, "猫")
        assertTrue(vm.uiState.value.hasMore)

        vm.dispatch(SearchAction.LoadMore)
        advanceUntilIdle()
        vm.dispatch(SearchAction.LoadMore)
        advanceUntilIdle()
        // Only pages 1 and 2 were requested. The first LoadMore fetched page 2, whose next page is
        // 2 again, which ends paging, so the second LoadMore makes no request.
        assertEquals(listOf(1, 2), repository.requests.map { it.page })
        // Each page adds two results: 2 from page 1 and 2 from page 2.
        assertEquals(4, vm.uiState.value.results.size)
        assertFalse(vm.uiState.value.hasMore)

        vm.dispatch(SearchAction.CategoryChanged(SearchCategory.BANGUMI))
        advanceUntilIdle()
        // A category change starts a new search from page 1 with the bangumi type and the same
        // keyword.
        assertEquals(SearchRequest("猫", "media_bangumi", 1, ""), repository.requests.last())
    }
}
