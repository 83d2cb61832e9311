package com.example.bilitv.feature.home

import com.example.bilitv.core.content.HomeRepository
import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.model.HomeFeed
import com.example.bilitv.core.model.HomeSection
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PgcSeason
import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoDetail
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.junit.runner.RunWith
import android.app.Application

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    class FakeHome : HomeRepository {
        val feed = MutableStateFlow(HomeFeed(emptyList()))
        val refreshes = mutableListOf<Boolean>()
        val feedPages = ArrayDeque<PageResult<VideoCard>>()
        val feedRequests = mutableListOf<Pair<String, String?>>()
        val channelRequests = mutableListOf<Pair<Int, Int>>()
        override fun observeHome(): Flow<HomeFeed> = feed
        override suspend fun refreshHome(force: Boolean) {
            refreshes += force
            feed.value = HomeFeed(listOf(HomeSection("recommend", "推荐", listOf(card("BV1recommend")))))
        }
        override suspend fun fetchFeedMore(sectionId: String, key: String?): PageResult<VideoCard> {
            feedRequests += sectionId to key
            return feedPages.removeFirst()
        }
        // Every page holds six new cards and points to the next page.
        override suspend fun fetchChannelFeed(rid: Int, displayId: Int): PageResult<VideoCard> {
            channelRequests += rid to displayId
            return PageResult((1..6).map { card("BV$rid-$displayId-$it") }, (displayId + 1).toString(), true)
        }
        override fun invalidateAccountFeed() = Unit
    }

    class FakeCheckpoints(vararg checkpoints: PlaybackCheckpoint) : PlaybackCheckpointRepository {
        val stored = checkpoints.toMutableList()
        val saved = mutableListOf<PlaybackCheckpoint>()
        override suspend fun get(accountKey: String, contentKey: String) = stored.firstOrNull { it.contentKey == contentKey }
        override suspend fun getRecentIncomplete(accountKey: String, limit: Int) =
            stored.filter { it.accountKey == accountKey && !it.completed }.take(limit)
        override suspend fun save(checkpoint: PlaybackCheckpoint) { saved += checkpoint }
    }

    private val home = FakeHome()
    private val session = FakeSession("42")
    private val video = object : VideoRepository by unused() {
        override suspend fun getDetail(bvid: String) = VideoDetail(
            bvid, 1, "正片 $bvid", "", "up", "", 10, 0, 600, "https://i0.hdslb.com/d.jpg", emptyList(), emptyList(),
        )
        override suspend fun getPgcSeason(seasonId: Long) = PgcSeason(
            seasonId, "番剧", "https://i0.hdslb.com/s.jpg", listOf(PgcEpisode(7, "开始", "", 1_400, indexShow = "第1话")),
        )
    }

    private fun checkpoint(contentKey: String, seasonId: Long? = null) =
        PlaybackCheckpoint(contentKey, 30_000, 600_000, 1, false, "player", null, "42", seasonId)

    private fun TestScope.viewModel(checkpoints: FakeCheckpoints = FakeCheckpoints()) =
        HomeViewModel(home, checkpoints, video, session).also { advanceUntilIdle() }

    @After
    fun clearCache() = HomeStateCache.clear()

    @Test
    fun enterLoadsTheFeedAndRefreshForcesIt() = runTest(main.dispatcher) {
        val vm = viewModel()
        vm.dispatch(HomeAction.Enter)
        advanceUntilIdle()
        assertEquals(listOf("BV1recommend"), vm.uiState.value.visibleFeedSections.single().items.map { it.bvid })
        vm.dispatch(HomeAction.Refresh)
        advanceUntilIdle()
        assertEquals(listOf(false, true), home.refreshes)
    }

    @Test
    fun feedLoadMoreAppendsOnlyNewCardsAndEndsWhenAPageAddsNone() = runTest(main.dispatcher) {
        val vm = viewModel()
        vm.dispatch(HomeAction.Enter)
        advanceUntilIdle()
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
        vm.dispatch(HomeAction.CategorySelected("anime"))
        advanceUntilIdle()
        assertEquals((1..6).map { 1005 to it }, home.channelRequests)
        assertEquals(36, vm.uiState.value.categoryItems.size)
        assertEquals("7", vm.uiState.value.categoryNextKey)

        vm.dispatch(HomeAction.LoadMore)
        advanceUntilIdle()
        assertEquals((1..12).map { 1005 to it }, home.channelRequests)
        assertEquals(72, vm.uiState.value.categoryItems.size)
    }

    @Test
    fun continueWatchingShowsRoutableCheckpointsWithTheirDetailsAndOpensThePlayer() = runTest(main.dispatcher) {
        val vm = viewModel(
            FakeCheckpoints(checkpoint("ugc:BV1xx411c7mD:5"), checkpoint("ugc:bad:5"), checkpoint("pgc:7", seasonId = 3)),
        )
        val items = vm.uiState.value.visibleContinueWatching
        assertEquals(listOf("正片 BV1xx411c7mD", "第1话 开始"), items.map { it.video.title })

        val routes = mutableListOf<String>()
        items.forEach { vm.onOpenContinueWatching(it, routes::add) }
        assertEquals(listOf("player/BV1xx411c7mD/5", "player/pgc/3?epId=7"), routes)
    }

    @Test
    fun forgettingAnEntryHidesItAndStoresItsCheckpointAsCompleted() = runTest(main.dispatcher) {
        val checkpoints = FakeCheckpoints(checkpoint("ugc:BV1xx411c7mD:5"), checkpoint("ugc:BV1yy411c7mD:6"))
        val vm = viewModel(checkpoints)
        vm.dispatch(HomeAction.ForgetContinueWatching(checkpoints.stored[0]))
        advanceUntilIdle()

        assertEquals(listOf("ugc:BV1yy411c7mD:6"), vm.uiState.value.continueWatching.map { it.checkpoint.contentKey })
        assertTrue(checkpoints.saved.single().let { it.completed && it.contentKey == "ugc:BV1xx411c7mD:5" })
    }
}
