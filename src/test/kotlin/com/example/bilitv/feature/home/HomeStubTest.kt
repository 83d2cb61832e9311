/*
 * Runs the home view model and screen against BrowseStubApp's repositories with a session for user
 * 7. It covers the recommended and popular feeds, their paging and the continue-watching row.
 * Tests dispatch HomeActions and use awaitMain to wait for the state to change. After each test
 * the app is stopped and HomeStateCache is cleared, since that cache is reached statically and
 * would otherwise carry state into the next view model.
 */
package com.example.bilitv.feature.home

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.feature.browsetest.BrowseStubApp
import com.example.bilitv.feature.browsetest.FakeSession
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
class HomeStubTest {
    @get:Rule val compose = createComposeRule()
    private val app = BrowseStubApp()
    /**
     * User id 7 matches the owner given in the saved checkpoints and to getRecentIncomplete below.
     */
    private val session = FakeSession("7")

    @After
    fun stop() {
        app.stop()
        HomeStateCache.clear()
    }

    private fun viewModel() = HomeViewModel(app.home, app.checkpoints, app.videos, session)

    /**
     * single() requires exactly one visible section; its first two titles identify which feed it
     * is.
     */
    private fun HomeViewModel.firstTitles() = uiState.value.visibleFeedSections.single().items.take(2).map { it.title }

    @Test
    fun enterShowsTheRecommendedFeedAndThePopularTabItsOwn() {
        val vm = viewModel()
        vm.dispatch(HomeAction.Enter)
        awaitMain("recommended feed") { vm.uiState.value.visibleFeedSections.isNotEmpty() }
        assertEquals(listOf("写给新手的 Git 教程", "我的学习笔记方法"), vm.firstTitles())

        vm.dispatch(HomeAction.CategorySelected("popular"))
        awaitMain("popular feed") { vm.uiState.value.visibleFeedSections.singleOrNull()?.id == "popular" }
        assertEquals(listOf("深夜调试实录", "三分钟看懂哈希表"), vm.firstTitles())
    }

    @Test
    fun loadMoreAppendsTheNextPageOfTheRecommendedAndThePopularFeed() {
        val vm = viewModel()
        vm.dispatch(HomeAction.Enter)
        awaitMain("recommended feed") { vm.uiState.value.visibleFeedSections.isNotEmpty() }
        vm.dispatch(HomeAction.FeedLoadMore)
        awaitMain("more recommended") { vm.uiState.value.visibleFeedSections.single().items.size == 24 }

        vm.dispatch(HomeAction.CategorySelected("popular"))
        awaitMain("popular feed") { vm.uiState.value.visibleFeedSections.singleOrNull()?.id == "popular" }
        vm.dispatch(HomeAction.FeedLoadMore)
        awaitMain("more popular") { vm.uiState.value.visibleFeedSections.single().items.size == 33 }
    }

    @Test
    fun continueWatchingShowsSavedProgressWithItsDetailsOpensThePlayerAndForgets() {
        runBlocking {
            // A key such as ugc:BV1UMAbtBzof:500331 must open player/BV1UMAbtBzof/500331. pgc:7001
            // with seasonId 3001 must open player/pgc/3001?epId=7001, as the routes below assert.
            app.checkpoints.save(PlaybackCheckpoint("ugc:BV1UMAbtBzof:500331", 60_000, 441_000, 2, false, "player", null, "7"))
            app.checkpoints.save(PlaybackCheckpoint("pgc:7001", 30_000, 1_400_000, 1, false, "player", null, "7", seasonId = 3001))
        }
        val vm = viewModel()
        // Non-blank covers show that details were fetched for each entry, not just that the
        // checkpoints were listed.
        awaitMain("resolved entries") { vm.uiState.value.continueWatching.let { it.size == 2 && it.all { item -> item.video.coverUrl.isNotBlank() } } }
        val items = vm.uiState.value.continueWatching.associateBy { it.checkpoint.contentKey }
        val ugc = items.getValue("ugc:BV1UMAbtBzof:500331")
        val pgc = items.getValue("pgc:7001")
        assertEquals("写给新手的 Git 教程", ugc.video.title)
        assertEquals("第1话 第1集标题", pgc.video.title)
        val routes = mutableListOf<String>()
        listOf(ugc, pgc).forEach { vm.onOpenContinueWatching(it, routes::add) }
        assertEquals(listOf("player/BV1UMAbtBzof/500331", "player/pgc/3001?epId=7001"), routes)

        // The entry leaves the state at once, as asserted without waiting. The store is written
        // afterwards, hence the wait before a new model reads it.
        vm.dispatch(HomeAction.ForgetContinueWatching(ugc.checkpoint))
        assertEquals(listOf("pgc:7001"), vm.uiState.value.continueWatching.map { it.checkpoint.contentKey })
        awaitMain("the forgotten checkpoint stored") { runBlocking { app.checkpoints.getRecentIncomplete("7").size } == 1 }
        // A fresh view model reads storage, so only the kept pgc entry may appear.
        val reopened = viewModel()
        awaitMain("only the kept entry on a new screen") {
            reopened.uiState.value.continueWatching.map { it.checkpoint.contentKey } == listOf("pgc:7001")
        }
    }

    @Test
    fun theScreenShowsTheFeedAndOpensTheClickedCard() {
        val vm = viewModel()
        val routes = mutableListOf<String>()
        compose.setContent { HomeScreen(viewModel = vm, onNavigate = { routes += it }) }
        awaitMain("screen data") { vm.uiState.value.visibleFeedSections.isNotEmpty() }

        compose.onNodeWithText("我的学习笔记方法").performClick()
        assertEquals(listOf("detail/BV11ccWPu79q"), routes)
    }
}
