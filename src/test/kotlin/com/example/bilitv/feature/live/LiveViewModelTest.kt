/*
 * Checks LiveViewModel's room lists against the live repository that LiveGraph builds, for the
 * first two tests, and against the in-file PagingRepository for the third. The graph-backed tests
 * go through the area and sub-area selection, and through a click on a rendered room that reports
 * a player route. The paging test traces page requests, de-duplication, a failed append and its
 * retry, and a refresh. Each wait goes through awaitMain, which turns the main looper while the
 * repositories answer on other threads.
 */
package com.example.bilitv.feature.live

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.content.LiveRepository
import com.example.bilitv.core.model.LiveRoom
import com.example.bilitv.core.model.LiveRoomListSource
import com.example.bilitv.core.model.PagedLiveRooms
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.stub.StubServer
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveViewModelTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Only the graph-backed tests start a server, so this stays null in the paging test and the
     * safe call in stop() skips it.
     */
    private var stub: StubServer? = null

    @After
    fun stop() {
        stub?.stop()
    }

    private fun stubbedViewModel(): LiveViewModel {
        // The server is kept in the field first, so the @After method can stop it even if building
        // the view model then fails.
        stub = StubServer.start()
        return LiveViewModel(LiveGraph(ApplicationProvider.getApplicationContext()).live, FakeSession())
    }

    @Test
    fun areasAndSubAreasSelectTheRecommendedThenTheAreaRooms() {
        val viewModel = stubbedViewModel()
        viewModel.dispatch(LiveAction.Enter)
        // Both conditions are needed so the assertions below read a finished load, not a list that
        // is still being filled.
        awaitMain(message = "recommended rooms") { viewModel.uiState.value.rooms.isNotEmpty() && !viewModel.uiState.value.loading }

        var state = viewModel.uiState.value
        assertEquals(listOf("全部", "网游", "手游", "电台", "生活"), state.areas)
        assertEquals(LiveRoomListSource.RECOMMENDATION_SNAPSHOT, state.source)
        // The expected ids are not in ascending order, so this fixes the exact order the view
        // model exposes, not just which rooms are present.
        assertEquals(listOf(21004L, 21002L, 21001L, 21003L, 21008L, 21007L), state.rooms.map { it.roomId })

        viewModel.dispatch(LiveAction.AreaSelected("生活"))
        // The room list is already non-empty from the recommendation, so only the change of source
        // shows that the area page has replaced it.
        awaitMain(message = "area rooms") { viewModel.uiState.value.source == LiveRoomListSource.AREA_PAGE && !viewModel.uiState.value.loading }
        state = viewModel.uiState.value
        assertEquals(listOf("全部", "美食", "萌宠"), state.subAreas)
        assertEquals(listOf(21004L, 21003L), state.rooms.map { it.roomId })
        assertEquals(2, state.totalCount)

        viewModel.dispatch(LiveAction.SubAreaSelected("美食"))
        // Selecting the sub-area by its name must leave its id, 21, in the state; that id is what
        // ends the wait.
        awaitMain(message = "sub-area rooms") { viewModel.uiState.value.selectedSubAreaId == 21 && !viewModel.uiState.value.loading }
        assertEquals(listOf(21003L), viewModel.uiState.value.rooms.map { it.roomId })
        assertNull(viewModel.uiState.value.error)
    }

    @Test
    fun clickingARoomOpensItsLivePlayerRoute() {
        val viewModel = stubbedViewModel()
        val routes = mutableListOf<String>()
        compose.setContent { LiveScreen(viewModel = viewModel, onNavigate = { routes += it }) }
        // awaitMain turns the main looper until the view model has data; waitForIdle then lets
        // Compose draw the list, so the node looked up below exists.
        awaitMain(message = "rooms") { viewModel.uiState.value.rooms.isNotEmpty() }
        compose.waitForIdle()

        compose.onNodeWithText("猫咪午睡直播").performClick()

        // Exactly one navigation happens; the route carries room 21004, and its title query is
        // compared in its encoded form.
        assertEquals(listOf("liveplayer/21004?title=%E7%8C%AB%E5%92%AA%E5%8D%88%E7%9D%A1%E7%9B%B4%E6%92%AD"), routes)
    }

    @Test
    fun areaPagesAppendUniqueRoomsAndAFailedPageIsRetried() {
        val repository = PagingRepository()
        val viewModel = LiveViewModel(repository, FakeSession())
        viewModel.dispatch(LiveAction.Enter)
        // The recommendation here is empty, so the rooms never fill; only the end of loading marks
        // that Enter has finished.
        awaitMain { !viewModel.uiState.value.loading }
        viewModel.dispatch(LiveAction.AreaSelected("网游"))
        awaitMain { viewModel.uiState.value.rooms.size == 2 }
        // Page 1 is built with a last argument of 2 and page 2 with null; hasMore reads true after
        // page 1 and false after page 2.
        assertEquals(true, viewModel.uiState.value.hasMore)

        // The next page request throws once; the flag resets itself, so the Retry below succeeds.
        repository.failNext = true
        viewModel.dispatch(LiveAction.LoadMore)
        awaitMain { !viewModel.uiState.value.loadingMore }
        // A failed LoadMore is reported as an APPEND error, separate from a failure of the first
        // load.
        assertEquals(LiveLoadError.APPEND, viewModel.uiState.value.errorType)

        viewModel.dispatch(LiveAction.Retry)
        awaitMain { !viewModel.uiState.value.loadingMore && viewModel.uiState.value.error == null }
        // Page 2 repeats room 2, which is shown once.
        assertEquals(listOf(1L, 2L, 3L), viewModel.uiState.value.rooms.map { it.roomId })
        assertEquals(false, viewModel.uiState.value.hasMore)
        // The failed request is counted too, because getAreaRoomPage records the page before it
        // throws: 1, then 2 failing, then 2 again.
        assertEquals(listOf(1, 2, 2), repository.requestedPages)

        // A refresh starts the pages over, so page 2 can be loaded again after it.
        viewModel.dispatch(LiveAction.Refresh)
        // After a refresh only page 1 is shown again: rooms 1 and 2.
        awaitMain { !viewModel.uiState.value.loading && viewModel.uiState.value.rooms.size == 2 }
        viewModel.dispatch(LiveAction.LoadMore)
        awaitMain { !viewModel.uiState.value.loadingMore }
        assertNull(viewModel.uiState.value.error)
        // The second page 2 merges the same way as before, dropping the repeated room 2.
        assertEquals(listOf(1L, 2L, 3L), viewModel.uiState.value.rooms.map { it.roomId })
    }

    /** Area 2 has three rooms over two pages of two. */
    private class PagingRepository : LiveRepository {
        var failNext = false
        val requestedPages = mutableListOf<Int>()

        /**
         * A single area, id 2, so "网游" resolves to parent area 2.
         */
        override suspend fun getAreas() = listOf(com.example.bilitv.core.model.LiveArea(2, "网游"))
        override suspend fun getRecommendRooms(page: Int) = emptyList<LiveRoom>()
        override suspend fun getRecommendRoomPage(page: Int) = PagedLiveRooms(emptyList(), page, LiveRoomListSource.RECOMMENDATION_SNAPSHOT)
        override suspend fun getAreaRooms(parentAreaId: Int, areaId: Int?, page: Int) = getAreaRoomPage(parentAreaId, areaId, page).items
        /**
         * Page 1 returns rooms 1 and 2 and any other page returns 2 and 3, which gives the
         * de-duplication case.
         */
        override suspend fun getAreaRoomPage(parentAreaId: Int, areaId: Int?, page: Int): PagedLiveRooms {
            requestedPages += page
            if (failNext) {
                failNext = false
                throw IOException("网络错误")
            }
            val ids = if (page == 1) listOf(1L, 2L) else listOf(2L, 3L)
            return PagedLiveRooms(ids.map(::room), page, LiveRoomListSource.AREA_PAGE, parentAreaId, areaId, 2, 3, if (page == 1) 2 else null)
        }
        override suspend fun getRoomPlayUrl(roomId: Long): String? = null

        private fun room(id: Long) = LiveRoom(id, "room $id", "", "up", 1, "网游")
    }
}
