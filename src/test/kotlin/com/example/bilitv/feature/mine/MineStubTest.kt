/*
 * Runs MineViewModel against BrowseStubApp's logged-in account, checking each tab's list,
 * switching favorite folders and opening an item from MineScreen. The open helper switches a tab
 * and waits until that tab's loaded items are shown. Titles are compared as the stub serves them,
 * sorted where their order is not part of the check.
 */
package com.example.bilitv.feature.mine

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bilitv.feature.browsetest.BrowseStubApp
import com.example.bilitv.feature.browsetest.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MineStubTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Logs in when the test instance is built, so every view model below starts with a session.
     */
    private val app = BrowseStubApp().also { it.login() }

    @After
    fun stop() = app.stop()

    private fun MineViewModel.titles() = uiState.value.items.map { it.title }

    private fun MineViewModel.open(tab: MineTab): List<String> {
        dispatch(MineAction.TabChanged(tab))
        // The wait needs the selected tab, finished loading and items together; otherwise the
        // previous tab's items could pass it.
        awaitMain("$tab list") { uiState.value.selectedTab == tab && !uiState.value.loading && uiState.value.items.isNotEmpty() }
        return titles()
    }

    @Test
    fun eachTabShowsItsListOfTheAccount() {
        val vm = MineViewModel(app.session, app.account)
        // History is the tab shown first and loads with no action dispatched.
        awaitMain("history") { vm.uiState.value.items.isNotEmpty() && !vm.uiState.value.loading }
        assertEquals("写给新手的 Git 教程", vm.titles().first())
        assertEquals(listOf("骑车穿过整座城市", "给猫咪做一个小窝", "用三十分钟画一棵像素树"), vm.open(MineTab.WatchLater))
        // Sorted, because only which liked videos appear is checked, not their order.
        assertEquals(listOf("冬天的第一锅羊肉汤", "宇宙十问：光速为什么有上限"), vm.open(MineTab.Likes).sorted())
        assertEquals(listOf("晨光之旅", "星海列车", "山海少年"), vm.open(MineTab.Bangumi))
        assertEquals(listOf("小城故事"), vm.open(MineTab.Drama))
    }

    @Test
    fun favoritesShowTheFirstFolderAndSwitchToAnother() {
        val vm = MineViewModel(app.session, app.account)
        assertEquals(listOf("宇宙十问：黑洞会蒸发吗", "十分钟学会番茄炒蛋", "练琴一百天的变化").sorted(), vm.open(MineTab.Favorites).sorted())
        // Switching the folder by id reloads the favorites list; the wait below compares sorted
        // titles because the new order is not fixed.
        vm.dispatch(MineAction.FavoriteFolderChanged(88800201))
        awaitMain("second folder") { vm.titles().sorted() == listOf("程序员的桌面整理", "深夜调试实录").sorted() }
    }

    @Test
    fun theScreenShowsHistoryAndOpensAnItem() {
        val vm = MineViewModel(app.session, app.account)
        val routes = mutableListOf<String>()
        compose.setContent { MineScreen(viewModel = vm, onVideoClick = { routes += it }) }
        awaitMain("screen data") { vm.uiState.value.items.isNotEmpty() }

        compose.onNodeWithText("写给新手的 Git 教程").performClick()
        // A click reports a detail route built from the item's bvid.
        assertEquals(listOf("detail/BV1UMAbtBzof"), routes)
    }
}
