/*
 * Drives the category feature against BrowseStubApp, both through CategoryViewModel directly and
 * through CategoryScreen under Compose. Each test builds a view model on app.category and starts
 * it with a zone selection or an initial tid. It then waits with awaitMain on a condition over
 * uiState before checking the item titles, the selected PGC tab, the applied filter summary, the
 * routes a click emits or which node holds focus. With tid 13 the PGC recommendations load first,
 * the ranking and hot list are reached through PgcTabSelected, and the filter panel edits a draft
 * that becomes the list only on ApplyFilterDraft.
 */
package com.example.bilitv.feature.category

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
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

/**
 * Robolectric runs with the plain Application, so the app's own application class is not started
 * and the stub app supplies the repository.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryStubTest {
    @get:Rule val compose = createComposeRule()
    /**
     * JUnit makes a new instance for each test, so every test gets its own stub app, which stop()
     * shuts down afterwards.
     */
    private val app = BrowseStubApp()

    @After
    fun stop() = app.stop()

    private fun CategoryViewModel.titles() = uiState.value.items.map { it.title }

    /**
     * Waiting only on a non-empty list could compare titles while a further page is still
     * arriving, so loading and loadingMore must both be false as well.
     */
    private fun CategoryViewModel.awaitLoaded(message: String) =
        awaitMain(message) { !uiState.value.loading && !uiState.value.loadingMore && uiState.value.items.isNotEmpty() }

    @Test
    fun zonesShowTheirRanking() {
        val vm = CategoryViewModel(app.category)
        vm.dispatch(CategoryAction.CategorySelected("music"))
        vm.awaitLoaded("music ranking")
        // The order is the zone's ranking as the stub serves it for "music", so the comparison
        // checks order as well as content.
        assertEquals(listOf("深夜弹唱合集", "练琴一百天的变化", "翻唱：星空下的约定", "翻唱：夏天的风"), vm.titles())
    }

    @Test
    fun pgcTabsShowRecommendationsTheHotListAndTheRanking() {
        val vm = CategoryViewModel(app.category)
        // Tid 13 takes the PGC path, whose default tab is the recommendations.
        vm.setInitialTid(13)
        vm.awaitLoaded("bangumi recommendations")
        assertEquals(listOf("放学后的乐队", "星海列车", "晨光之旅"), vm.titles())
        vm.dispatch(CategoryAction.PgcTabSelected(PgcTab.RANKING))
        // The ranking holds the same three titles in another order, so only an exact list
        // comparison tells the tabs apart.
        awaitMain("bangumi ranking") { vm.titles() == listOf("星海列车", "晨光之旅", "放学后的乐队") }
        vm.dispatch(CategoryAction.PgcTabSelected(PgcTab.HOT))
        awaitMain("bangumi hot list") { vm.titles() == listOf("放学后的乐队", "星海列车", "晨光之旅") }
    }

    @Test
    fun theFilterPanelAppliesItsDraftToTheIndex() {
        val vm = CategoryViewModel(app.category)
        vm.setInitialTid(13)
        vm.awaitLoaded("bangumi recommendations")
        vm.dispatch(CategoryAction.OpenFilterPanel)
        // The draft exists only after the panel's catalog has loaded, so FilterSelected must wait
        // for it.
        awaitMain("filter catalog") { vm.uiState.value.filterDraft != null }
        vm.dispatch(CategoryAction.FilterSelected("style_id", "10100"))
        vm.dispatch(CategoryAction.ApplyFilterDraft)
        // Of the three recommended titles, only one remains under style_id 10100, and applying
        // also switches the tab to FILTER.
        awaitMain("filtered index") { vm.titles() == listOf("放学后的乐队") }
        assertEquals(PgcTab.FILTER, vm.uiState.value.selectedPgcTab)
    }

    @Test
    fun theScreenSwitchesZoneAndOpensACard() {
        val vm = CategoryViewModel(app.category)
        val routes = mutableListOf<String>()
        // Each card click hands its route string to onVideoClick, which the list collects.
        compose.setContent { CategoryScreen(viewModel = vm, onVideoClick = { routes += it }) }
        // Clicking the zone labelled 音乐 starts the same ranking load as the first test's
        // CategorySelected("music").
        compose.onNodeWithText("音乐").performClick()
        awaitMain("screen data") { vm.uiState.value.items.isNotEmpty() }

        compose.onNodeWithText("翻唱：夏天的风").performClick()
        // A card's route is "detail/" followed by its bvid.
        assertEquals(listOf("detail/BV1Xxd6mqxrb"), routes)
    }

    @Test
    fun theScreenFilterTabOpensThePanelWhoseDraftIsApplied() {
        val vm = CategoryViewModel(app.category)
        compose.setContent { CategoryScreen(tid = 13, viewModel = vm) }
        awaitMain("bangumi recommendations") { vm.uiState.value.items.isNotEmpty() }

        compose.onNodeWithText("筛选").performClick()
        awaitMain("filter catalog") { vm.uiState.value.filterDraft != null }
        compose.onNodeWithText("日本").performClick()
        compose.onNodeWithText("应用并查看").performClick()
        // The summary is read only once the FILTER tab is selected and its index has finished
        // loading.
        awaitMain("filtered index") { vm.uiState.value.selectedPgcTab == PgcTab.FILTER && !vm.uiState.value.loading }
        // The summary joins the season kind, the order with its direction and each chosen filter
        // with " · "; the default order shows as descending.
        assertEquals("番剧 · 追番人数（降序） · 地区：日本", vm.uiState.value.appliedSummary)
        // With one region chosen, the filter tab's label carries the count 1.
        compose.onNodeWithText("筛选(1)").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun theFilterPanelTakesTheFocusFromItsTabAndGivesItBackOnClosing() {
        val vm = CategoryViewModel(app.category)
        compose.setContent { CategoryScreen(tid = 13, viewModel = vm) }
        awaitMain("bangumi recommendations") { vm.uiState.value.items.isNotEmpty() }

        compose.onNodeWithText("筛选").performSemanticsAction(SemanticsActions.RequestFocus)
        // The tab is opened by CENTER on the focused node rather than by a click, as a remote
        // would do it.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        awaitMain("filter catalog") { vm.uiState.value.filterCatalog != null }
        // Once the catalog has loaded, focus lands in the panel on the order choice 追番人数.
        compose.onNodeWithText("追番人数").assertIsFocused()
        compose.onNodeWithText("取消").performClick()
        // Cancelling closes the panel and focus returns to the filter tab that opened it.
        compose.onNodeWithText("筛选").assertIsFocused()
    }
}
