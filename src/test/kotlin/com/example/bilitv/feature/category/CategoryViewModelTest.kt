/*
 * Unit-tests CategoryViewModel against FakeCategories, an in-memory CategoryRepository that
 * records every call it gets. Tests run in runTest on the rule's main dispatcher and use
 * advanceUntilIdle to finish the loads the view model starts. pgcViewModel enters tid 13 and
 * completes the first load before each test acts. One test covers the filter draft, from opening
 * the panel through reset and apply. The other covers cursor paging, a one-time failure on a
 * chosen cursor, and Retry replaying it.
 */
package com.example.bilitv.feature.category

import android.app.Application
import com.example.bilitv.core.content.CategoryRepository
import com.example.bilitv.core.content.PgcFilterOptions
import com.example.bilitv.core.model.PagedPgcRecommendations
import com.example.bilitv.core.model.PagedPgcVideos
import com.example.bilitv.core.model.PgcFilterCatalog
import com.example.bilitv.core.model.PgcFilterChoice
import com.example.bilitv.core.model.PgcFilterDimension
import com.example.bilitv.core.model.PgcFilterOrder
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.feature.browsetest.MainDispatcherRule
import com.example.bilitv.feature.browsetest.card
import java.io.IOException
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryViewModelTest {
    /**
     * runTest is given main.dispatcher, so advanceUntilIdle also runs the loads the view model
     * launches.
     */
    @get:Rule val main = MainDispatcherRule()

    /**
     * calls logs each ranking, recommendation and rank request as a string, and filterRequests
     * keeps each filter's options, so tests can check what reached the repository and in which
     * order.
     */
    class FakeCategories : CategoryRepository {
        val calls = mutableListOf<String>()
        val filterRequests = mutableListOf<PgcFilterOptions>()
        // When a recommendations request carries this cursor, the request throws once and clears
        // the field, so a retry of the same cursor succeeds.
        var failCursor: Long? = null
        override suspend fun getRanking(rid: Int): List<VideoCard> {
            calls += "ranking $rid"
            return listOf(card("BVrank$rid"))
        }
        // Cursor pages of two cards each, without end.
        override suspend fun getPgcRecommendations(seasonType: Int, cursor: Long?): PagedPgcRecommendations {
            calls += "recommend $seasonType $cursor"
            if (cursor != null && cursor == failCursor) {
                failCursor = null
                throw IOException("offline")
            }
            // A null cursor counts as page 0: cursor null gives BVp0a and BVp0b with next cursor
            // 1, and cursor 6 gives BVp6a and BVp6b with next cursor 7.
            val page = cursor ?: 0L
            return PagedPgcRecommendations(listOf(card("BVp${page}a"), card("BVp${page}b")), true, page + 1)
        }
        // The one-argument overload forwards with day null, so both overloads log "rank
        // <seasonType> null".
        override suspend fun getPgcRank(seasonType: Int): List<VideoCard> = getPgcRank(seasonType, null)
        override suspend fun getPgcRank(seasonType: Int, day: Int?): List<VideoCard> {
            calls += "rank $seasonType $day"
            return listOf(card("BVpgcrank"))
        }
        override suspend fun getPgcFilter(seasonType: Int, options: PgcFilterOptions, page: Int): PagedPgcVideos {
            filterRequests += options
            // Each filter page holds one card named after its page and reports no further pages,
            // so an applied filter shows exactly one item, BVfilter1.
            return PagedPgcVideos(listOf(card("BVfilter$page")), page, false)
        }
        // The catalog has one dimension, area, with choices -1 and 2, and one order, 3, with
        // directions 0 and 1.
        override suspend fun getPgcFilterCatalog(seasonType: Int) = PgcFilterCatalog(
            seasonType,
            listOf(PgcFilterDimension("area", "地区", listOf(PgcFilterChoice("-1", "全部"), PgcFilterChoice("2", "日本")))),
            listOf(PgcFilterOrder(3, "追番人数", listOf(0, 1))),
        )
    }

    private val repository = FakeCategories()

    /**
     * Tid 13 starts the PGC recommendations, and advanceUntilIdle lets the whole first load finish
     * before the test goes on.
     */
    private fun TestScope.pgcViewModel() = CategoryViewModel(repository).also {
        it.setInitialTid(13)
        advanceUntilIdle()
    }

    @Test
    fun filterDraftChangesNothingUntilAppliedAndResetsToTheDefaults() = runTest(main.dispatcher) {
        val vm = pgcViewModel()
        vm.dispatch(CategoryAction.OpenFilterPanel)
        advanceUntilIdle()
        // The expected defaults are the catalog's first order (3), that order's first direction
        // (0) and the first area choice (-1).
        val defaults = PgcFilterOptions(3, 0, mapOf("area" to "-1"))
        assertEquals(defaults, vm.uiState.value.filterDraft)

        vm.dispatch(CategoryAction.FilterSelected("area", "2"))
        vm.dispatch(CategoryAction.ResetFilterDraft)
        assertEquals(defaults, vm.uiState.value.filterDraft)
        vm.dispatch(CategoryAction.FilterSelected("area", "2"))
        vm.dispatch(CategoryAction.FilterDirectionSelected(1))
        advanceUntilIdle()
        // Choosing, resetting and changing the direction change only the draft, so no filter
        // request reaches the repository.
        assertTrue(repository.filterRequests.isEmpty())

        vm.dispatch(CategoryAction.ApplyFilterDraft)
        advanceUntilIdle()
        val state = vm.uiState.value
        // Apply sends the draft exactly once: order 3, direction 1, area 2.
        assertEquals(listOf(PgcFilterOptions(3, 1, mapOf("area" to "2"))), repository.filterRequests)
        assertEquals(PgcTab.FILTER, state.selectedPgcTab)
        assertFalse(state.filterPanelOpen)
        assertEquals(listOf("BVfilter1"), state.items.map { it.bvid })
        // Direction 1 shows as ascending, and area 2 shows by its catalog label.
        assertEquals("番剧 · 追番人数（升序） · 地区：日本", state.appliedSummary)
    }

    @Test
    fun loadMoreFollowsTheCursorAndRetryReplaysTheFailedPage() = runTest(main.dispatcher) {
        val vm = pgcViewModel()
        // The first load scans until it holds six times its first page.
        assertEquals(12, vm.uiState.value.items.size)
        // The first load took cursors null, 1, ... 5, two cards each, so 12 items and the next
        // cursor is 6.
        assertEquals(6L, vm.uiState.value.nextCursor)

        // LoadMore goes on from cursor 6, which adds two cards (14), and the request with cursor 7
        // then throws once and sets the error.
        repository.failCursor = 7L
        vm.dispatch(CategoryAction.LoadMore)
        advanceUntilIdle()
        assertEquals(14, vm.uiState.value.items.size)
        assertTrue(vm.uiState.value.error!!.startsWith("加载失败"))

        // Clearing the log makes first() the request that Retry sends.
        repository.calls.clear()
        vm.dispatch(CategoryAction.Retry)
        advanceUntilIdle()
        // Retry asks again for cursor 7, the page that failed, with season type 1 for tid 13.
        assertEquals("recommend 1 7", repository.calls.first())
        assertNull(vm.uiState.value.error)
        // 26 is 14 plus 12, six more pages of two cards.
        assertEquals(26, vm.uiState.value.items.size)
    }
}
