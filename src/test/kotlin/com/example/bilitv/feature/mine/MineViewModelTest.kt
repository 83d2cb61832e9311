package com.example.bilitv.feature.mine

import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.browsetest.MainDispatcherRule
import com.example.bilitv.feature.browsetest.card
import com.example.bilitv.feature.browsetest.unused
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.junit.runner.RunWith
import android.app.Application

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MineViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    class FakeAccount : AccountRepository by unused() {
        val calls = mutableListOf<String>()
        var historyPages = mapOf<String?, PageResult<VideoCard>>(null to PageResult(listOf(card("BVh1")), "c2", true))
        override suspend fun getHistoryPage(cursorKey: String?): PageResult<VideoCard> {
            calls += "history $cursorKey"
            return historyPages.getValue(cursorKey)
        }
        override suspend fun getFavoriteFolders(): List<FavoriteFolder> {
            calls += "folders"
            return listOf(FavoriteFolder(10, "默认", 1), FavoriteFolder(20, "动画", 1))
        }
        override suspend fun getFavoritesPage(folderId: Long, pageKey: String?) = page("favorites $folderId $pageKey")
        override suspend fun getBangumiFollowPage(vmid: String, type: Int, pageKey: String?) = page("follow $vmid $type")
        override suspend fun getWatchLater(): List<VideoCard> = page("watchlater").items
        override suspend fun getLikedVideosPage(mid: String, pageKey: String?) = page("likes $mid")

        private fun page(call: String): PageResult<VideoCard> {
            calls += call
            return PageResult(listOf(card("BV" + call.hashCode())), null, false)
        }
    }

    private val account = FakeAccount()
    private var session = FakeSession("42")

    private fun TestScope.viewModel() = MineViewModel(session, account).also { advanceUntilIdle() }

    @Test
    fun eachTabLoadsItsOwnList() = runTest(main.dispatcher) {
        val vm = viewModel()
        assertEquals(listOf("history null"), account.calls)
        account.calls.clear()
        for (tab in listOf(MineTab.Bangumi, MineTab.Drama, MineTab.WatchLater, MineTab.Likes)) {
            vm.dispatch(MineAction.TabChanged(tab))
            advanceUntilIdle()
            assertEquals(tab, vm.uiState.value.selectedTab)
            assertEquals(1, vm.uiState.value.items.size)
        }
        assertEquals(listOf("follow 42 1", "follow 42 2", "watchlater", "likes 42"), account.calls)
    }

    @Test
    fun historyPagesByCursorAndStopsWhenTheCursorRepeats() = runTest(main.dispatcher) {
        account.historyPages = mapOf(
            null to PageResult(listOf(card("BVh1")), "c2", true),
            "c2" to PageResult(listOf(card("BVh1"), card("BVh2")), "c2", true),
        )
        val vm = viewModel()
        vm.dispatch(MineAction.LoadMore)
        advanceUntilIdle()
        assertEquals(listOf("history null", "history c2"), account.calls)
        assertEquals(listOf("BVh1"), vm.uiState.value.items.map { it.bvid })
        assertTrue(vm.uiState.value.error!!.startsWith("追加加载失败"))
    }

    @Test
    fun favoritesOpenTheFirstFolderAndSwitchFoldersWithoutReloadingThem() = runTest(main.dispatcher) {
        val vm = viewModel()
        account.calls.clear()
        vm.dispatch(MineAction.TabChanged(MineTab.Favorites))
        advanceUntilIdle()
        vm.dispatch(MineAction.FavoriteFolderChanged(20))
        advanceUntilIdle()
        assertEquals(listOf("folders", "favorites 10 null", "favorites 20 null"), account.calls)
        assertEquals(20L, vm.uiState.value.selectedFavoriteFolderId)
    }

    @Test
    fun loggedOutUsersLoadNothingUntilTheyLogIn() = runTest(main.dispatcher) {
        session = FakeSession()
        val vm = viewModel()
        vm.dispatch(MineAction.Enter)
        advanceUntilIdle()
        assertTrue(account.calls.isEmpty())
        session.login("7")
        advanceUntilIdle()
        assertEquals(listOf("history null"), account.calls)
        assertEquals(listOf("BVh1"), vm.uiState.value.items.map { it.bvid })
    }
}
