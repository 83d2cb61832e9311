/*
 * Checks the home view model's paging rules with a HomeRepository written in the test, under test
 * coroutines. MainDispatcherRule's dispatcher is passed to runTest, so advanceUntilIdle runs the
 * view model's coroutines to completion before each assert. FakeHome records every paging request,
 * so tests check both what was asked for and what the state shows.
 */
package com.example.bilitv.feature.home

import android.app.Application
import com.example.bilitv.core.content.HomeRepository
import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.model.HomeFeed
import com.example.bilitv.core.model.HomeSection
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.browsetest.MainDispatcherRule
import com.example.bilitv.feature.browsetest.card
import com.example.bilitv.feature.browsetest.unused
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    class FakeHome : HomeRepository {
        val feed = MutableStateFlow(HomeFeed(emptyList()))
        // Queued pages for fetchFeedMore. removeFirst throws NoSuchElementException when this is
        // empty, so a test must queue one page per request it expects.
        val feedPages = ArrayDeque<PageResult<VideoCard>>()
        val feedRequests = mutableListOf<Pair<String, String?>>()
        val channelRequests = mutableListOf<Pair<Int, Int>>()
        override fun observeHome(): Flow<HomeFeed> = feed
        override suspend fun refreshHome(force: Boolean) {
            // Refreshing publishes one recommend section holding BV1recommend to every collector
            // of feed.
            feed.value = HomeFeed(listOf(HomeSection("recommend", "推荐", listOf(card("BV1recommend")))))
        }
        override suspend fun fetchFeedMore(sectionId: String, key: String?): PageResult<VideoCard> {
            feedRequests += sectionId to key
            return feedPages.removeFirst()
        }
        // Every page holds six new cards and points to the next page.
        override suspend fun fetchChannelFeed(rid: Int, displayId: Int): PageResult<VideoCard> {
            channelRequests += rid to displayId
            // For example, rid 1005 with displayId 3 gives BV1005-3-1 to BV1005-3-6 and next key
            // 4.
            return PageResult((1..6).map { card("BV$rid-$displayId-$it") }, (displayId + 1).toString(), true)
        }
        override fun invalidateAccountFeed() = Unit
    }

    private val home = FakeHome()
    private val session = FakeSession()
    /**
     * Advancing at once lets the view model's start-up work finish before the test acts.
     */
    private fun TestScope.viewModel() =
        HomeViewModel(home, unused<PlaybackCheckpointRepository>(), unused<VideoRepository>(), session).also { advanceUntilIdle() }

    @After
    fun clearCache() = HomeStateCache.clear()

    @Test
    fun feedLoadMoreAppendsOnlyNewCardsAndEndsWhenAPageAddsNone() = runTest(main.dispatcher) {
        val vm = viewModel()
        vm.dispatch(HomeAction.Enter)
        advanceUntilIdle()
        // Trace: the first load-more sends key null and adds only BV2, since BV1recommend is
        // already shown. The second sends k2 and adds nothing, which ends paging. The third sends
        // no request at all.
        home.feedPages += PageResult(listOf(card("BV1recommend"), card("BV2")), "k2", true)
        home.feedPages += PageResult(listOf(card("BV2")), "k3", true)
        vm.dispatch(HomeAction.FeedLoadMore)
        advanceUntilIdle()
        vm.dispatch(HomeAction.FeedLoadMore)
        advanceUntilIdle()
        vm.dispatch(HomeAction.FeedLoadMore)
        advanceUntilIdle()

        assertEquals(listOf("recommend" to null, "recommend" to "k2"), home.feedRequests)
        assertEquals(listOf("BV1recommend", "BV2"), vm.uiState.value.visibleFeedSections.single().items.map { it.bvid })
        assertFalse(vm.uiState.value.feedPaging.getValue("recommend").hasMore)
    }

    @Test
    fun channelTabScansUpToSixTimesItsFirstPageAndLoadMoreContinues() = runTest(main.dispatcher) {
        val vm = viewModel()
        // Here the anime tab asks rid 1005 for displays 1 to 6, giving 6 × 6 = 36 cards and next
        // key 7.
        vm.dispatch(HomeAction.CategorySelected("anime"))
        advanceUntilIdle()
        assertEquals((1..6).map { 1005 to it }, home.channelRequests)
        assertEquals(36, vm.uiState.value.categoryItems.size)
        assertEquals("7", vm.uiState.value.categoryNextKey)

        // Load more continues at 7 and asks for six more pages, 7 to 12, bringing the total to 72
        // cards.
        vm.dispatch(HomeAction.LoadMore)
        advanceUntilIdle()
        assertEquals((1..12).map { 1005 to it }, home.channelRequests)
        assertEquals(72, vm.uiState.value.categoryItems.size)
    }
}
